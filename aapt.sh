#!/usr/bin/env bash
# Puts every AAR's classes on the class path and makes R and the resource apk with Debian's aapt.
# Run by Maven (generate-sources) after maven-dependency-plugin has listed the AARs.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

list() { tr ':' '\n' < "$1"; echo; }
unpack() { # aar, classes folder
    local name="${1#*/repository/}"; local dir="$T/aars/${name//\//_}"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        touch "$dir/.done"
    fi
    echo "$dir"
}

main_dirs=(); packages=()
while read -r aar; do
    [ -n "$aar" ] || continue
    dir=$(unpack "$aar" "$T/classes")
    main_dirs+=("$dir")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
done < <(list "$T/aars-main.txt")
while read -r aar; do
    [ -n "$aar" ] || continue
    grep -qF "$aar" "$T/aars-main.txt" || unpack "$aar" "$T/test-classes" > /dev/null
done < <(list "$T/aars-test.txt")

res=(-S src/main/res)
for dir in "${main_dirs[@]}"; do [ -d "$dir/res" ] && res+=(-S "$dir/res"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$T/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
