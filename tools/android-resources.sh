#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes on the class path (target/classes), and runs Debian's aapt to make R and the
# resource apk (target/resources.ap_) that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/aapt

unpack() {
    local aar=$1 dir=${1%.aar}
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
}

for aar in $T/test-aars/*.aar; do unpack "$aar"; done

# Libraries with dependents come before their dependencies: aapt takes the first match.
ORDERED=$(ls $T/aars/*.aar | grep -E 'design|appcompat'; ls $T/aars/*.aar | grep -vE 'design|appcompat')
RES="-S src/main/res"
ASSETS="-A src/main/assets"
PACKAGES=""
for aar in $ORDERED; do
    unpack "$aar"
    dir=${aar%.aar}
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes
    done
    [ -d "$dir/res" ] && RES="$RES -S $dir/res"
    [ -d "$dir/assets" ] && ASSETS="$ASSETS -A $dir/assets"
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case ":$PACKAGES:" in *":$pkg:"*) ;; *) PACKAGES="$PACKAGES:$pkg" ;; esac
    fi
done
rm -rf $T/classes/META-INF

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml $RES $ASSETS \
    -I $FRAMEWORK \
    --custom-package eu.selbenex.ideapresenze \
    --extra-packages "${PACKAGES#:}" \
    -J $T/generated-sources/aapt -F $T/resources.ap_
