#!/usr/bin/env bash
# Unpacks the AARs Maven resolved, puts their classes on the class path and runs Debian's aapt once over the app's
# and the libraries' resources: R sources for the app and each library package, and the resource APK Robolectric reads.
# Usage: resources.sh <build dir> <framework-res.apk>
set -euo pipefail
out=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r"

unpack() {  # $1 = aar file, $2 = class output dir; prints the unpacked dir
    local aar=$1 dest=$out/aars/$(basename "$1" .aar)
    if [ ! -f "$dest/.done" ]; then
        rm -rf "$dest"; mkdir -p "$dest"; unzip -q -o "$aar" -d "$dest"
        for jar in "$dest"/classes.jar "$dest"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest/classes"; done
        rm -rf "$dest/classes/META-INF"
        if [ -d "$dest/res" ]; then  # forms aapt v1 rejects in aapt2-built AARs
            find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' \
                -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' {} +
            ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$dest/res" --include='*.xml' 2>/dev/null | sed 's#@+id/##' | sort -u || true)
            if [ -n "$ids" ]; then
                mkdir -p "$dest/res/values"
                { echo '<?xml version="1.0" encoding="utf-8"?><resources>'
                  for id in $ids; do
                      grep -rqE "(type=\"id\" name=\"$id\"|<item name=\"$id\" type=\"id\")" "$dest/res"/values* 2>/dev/null \
                          || echo "<item type=\"id\" name=\"$id\"/>"
                  done
                  echo '</resources>'; } > "$dest/res/values/zz_forward_ids.xml"
            fi
        fi
        touch "$dest/.done"
    fi
    [ -d "$dest/classes" ] && cp -r "$dest/classes/." "$2/"
    echo "$dest"
}

res_args=(); packages=()
IFS=: read -r -a aars < "$out/aars.txt" || true
for aar in "${aars[@]}"; do
    [ -n "$aar" ] || continue
    dest=$(unpack "$aar" "$out/classes")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
    if [ -d "$dest/res" ] && [ -n "$(ls -A "$dest/res")" ]; then res_args+=(-S "$dest/res"); fi
    if [ -d "$dest/classes" ] && grep -rqs --include='*.class' "${pkg//.//}/R\\$" "$dest/classes"; then packages+=("$pkg"); fi
done
IFS=: read -r -a test_aars < "$out/test-aars.txt" || true
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] || continue
    case ":$(cat "$out/aars.txt"):" in *":$aar:"*) continue ;; esac
    unpack "$aar" "$out/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" ${extra:+--extra-packages "$extra"} "${assets[@]}" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
