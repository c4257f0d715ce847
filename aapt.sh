#!/bin/bash
# Unpacks each AAR that Maven copied to target/aars: its classes go into target/classes, its
# resources to Debian's aapt, which makes the R classes and target/app.ap_ for Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p aar classes gen
res=() packages=()
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F app.ap_
javac -nowarn -d classes $(find gen -name R.java)
