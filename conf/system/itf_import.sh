# main script of the itf format: keeps the transfer file in the data folder under its model
OPTFILE="$1"; . "$(dirname "$0")/opt.sh"
model=$(opt model)
[ -n "$model" ] || { echo "no model in $(opt input)"; exit 1; }
mkdir -p "$(opt data_dir)/$model" && cp "$(opt input)" "$(opt data_dir)/$model/" && echo "imported $(opt input_file) of model $model"
