#!/bin/sh
# Makes two revisions, 01 and 02, of an example patch for the stand-in arrays (see README.md):
# the patch trees /var/sadm/swimages/BASECODE-01 and -02, with a baseline.txt and an image.fw for
# each component, and the installed-patch records /var/sadm/patch/BASECODE-01 and -02 that the
# showrev stand-in lists. BASECODE is 999999 unless given. Revision 01 holds the versions that
# the arrays of example/site.txt run.
set -e
basecode=${1:-999999}

# int32 N: the four bytes of N, high byte first
int32() {
    for shift in 24 16 8 0; do
        printf "\\$(printf %03o $(( ($1 >> shift) & 255 )))"
    done
}

# image DIR TAG VERSION TEXT: DIR/image.fw, a 256-byte header (TAG, the header length at byte 20,
# the int VERSION at byte 24) unless TAG is empty, then a payload of 40000 bytes whose first line
# is TEXT
image() {
    mkdir -p "$1"
    {
        if [ -n "$2" ]; then
            printf '%s' "$2"
            head -c $((20 - ${#2})) /dev/zero
            int32 256
            int32 "$3"
            head -c 228 /dev/zero
        fi
        printf '%s\n' "$4"
        head -c $((40000 - ${#4} - 1)) /dev/zero | tr '\0' x
    } > "$1/image.fw"
}

# make REV CRM-F NVSRAM IOM-F IOM-S DISK/ST373453FC DISK/DK32EJ72F: one revision, each argument
# the version of that component
make() {
    dir=/var/sadm/swimages/$basecode-$1
    rm -rf "$dir"
    # the controller firmware version "06.16.18.03" is the int whose bytes are 6, 16, 18 and 3
    image "$dir/CRM-F" firmware "$(echo "$2" | awk -F. '{ print $1*16777216 + $2*65536 + $3*256 + $4 }')" "$2"
    image "$dir/CRM-F-NVSRAM" nvsram 0 "$3"
    # the IOM-F image must be named for the ESM kind it fits: esm96 for CSM100_E_FC_S
    image "$dir/IOM-F" "" 0 "$4"
    mv "$dir/IOM-F/image.fw" "$dir/IOM-F/esm96_$4.fw"
    ln -s "esm96_$4.fw" "$dir/IOM-F/image.fw"
    for kind in IOM-S IOM-S-NVSRAM IOM-S-BOOT IOM-S-SELFTEST IOM-S-CSB; do
        image "$dir/$kind" "" 0 "$kind $5"
    done
    image "$dir/DISK/ST373453FC" "" 0 "$6"
    image "$dir/DISK/DK32EJ72F" "" 0 "$7"
    echo "$2" > "$dir/CRM-F/baseline.txt"
    echo "$3" > "$dir/CRM-F-NVSRAM/baseline.txt"
    echo "$4" > "$dir/IOM-F/baseline.txt"
    echo "$5" > "$dir/IOM-S/baseline.txt"
    echo "$6" > "$dir/DISK/ST373453FC/baseline.txt"
    echo "$7" > "$dir/DISK/DK32EJ72F/baseline.txt"
    mkdir -p "/var/sadm/patch/$basecode-$1"
    echo "made $dir and /var/sadm/patch/$basecode-$1"
}

make 01 06.12.09.10 N2882-612843-001 9631 0110 0005 J3A0
make 02 06.16.18.03 N2882-616843-503 9632 0120 0006 J4A0
