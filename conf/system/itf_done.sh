# post-upload script of the itf format
OPTFILE="$1"; . "$(dirname "$0")/opt.sh"
echo "upload of $(opt input_file) done for user $(opt user)"
