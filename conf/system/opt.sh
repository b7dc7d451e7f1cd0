# sourced by the ICS scripts: opt NAME prints that option of the option file (lines "name value")
opt() { sed -n "s/^$1 \(.*\)$/\1/p" "$OPTFILE" | tr -d '\r'; }
