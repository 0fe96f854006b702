#!/bin/bash
# Called by the build (pom.xml, generate-sources) with the build folder: unpacks the AARs that
# maven-dependency-plugin copied out, puts their classes on the class paths, and builds the
# resource apk and the libraries' R classes with Debian's aapt. The committed R.java stays.
set -euo pipefail
target=$1
cd "$(dirname "$0")"

unpack() { # $1: folder of .aar files, $2: where their classes go, $3: a folder whose AARs are left out
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    dir=${aar%.aar}
    if [ -n "${3:-}" ] && [ -f "$3/${aar##*/}" ]; then continue; fi
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes" "$target/aars/main"

res=() packages=()
for dir in "$target"/aars/main/*/; do
  manifest=$dir/AndroidManifest.xml
  if [ -f "$manifest" ]; then packages+=("$(grep -o 'package="[^"]*"' "$manifest" | head -n 1 | cut -d'"' -f2)"); fi
  [ -d "$dir/res" ] || continue
  # What aapt v1 can't read: <id name=".."/> and attributes newer than its framework (lStar).
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/android:lStar/d' {} +
  res+=(-S "$dir/res")
done

gen=$target/generated-sources/aapt
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -F "$target/jitters.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$gen/lol/vibeoverflow/jitters/R.java"
