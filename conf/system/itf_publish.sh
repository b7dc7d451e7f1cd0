# second service of the itf format: publishes the transfer file in the data folder
OPTFILE="$1"; . "$(dirname "$0")/opt.sh"
mkdir -p "$(opt data_dir)/published" && cp "$(opt input)" "$(opt data_dir)/published/" && echo "published $(opt input_file)"
