# pre-upload script of the itf format: the transfer file must name its model
OPTFILE="$1"; . "$(dirname "$0")/opt.sh"
echo "checking $(opt input)"
grep -q '^MODL ' "$(opt input)"
