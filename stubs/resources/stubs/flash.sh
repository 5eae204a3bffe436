#!/system/bin/sh
# Stands in for the device vendor's flash tool inside the flash plugin (solution.zip) that
# recognizeDevice points at. On a phone the tool hands the ROM to recovery; here it only writes
# the recovery command for the ROM given as $1 into the file "command" beside this script and
# prints it. Run it as: sh <tools dir>/flash.sh <rom zip path>
dir=$(dirname "$0")
if [ -z "$1" ]; then
    echo "usage: sh $0 <rom zip>" >&2
    exit 2
fi
echo "--update_package=$1" > "$dir/command" || exit 1
cat "$dir/command"
