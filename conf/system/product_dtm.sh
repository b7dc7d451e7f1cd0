# product script of dtm: an order writes its result into output_dir; a product job copies its input objects to its output
OPTFILE="$1"; . "$(dirname "$0")/opt.sh"
if [ -n "$(opt output_dir)" ]; then
  printf 'dtm order %s of %s\nrange %s %s %s %s\n' "$(opt orderno)" "$(opt user)" "$(opt minx)" "$(opt miny)" "$(opt maxx)" "$(opt maxy)" > "$(opt output_dir)/dtm.txt"
else
  cp "$(opt input)" "$(opt output)"
fi
