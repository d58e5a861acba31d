#!/usr/bin/env bash
# Called by Maven (pom.xml). "main": unpacks the support-library AARs that Maven copied to
# target/aar/main, puts their classes into target/classes and runs Debian's aapt over the app's
# res and every AAR's res, making R for the app and each AAR package plus target/resources.ap_.
# "test": puts the classes of test-only AARs (target/aar/all minus main) into target/test-classes.
set -euo pipefail
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
x() { mkdir -p "$2"; (cd "$2" && jar xf "$1"); }   # zip file (absolute) -> dir
if [ "$1" = test ]; then
    for a in "$t"/aar/all/*.aar; do
        [ -e "$t/aar/main/$(basename "$a")" ] && continue
        d=$t/aar/x/$(basename "$a" .aar); x "$a" "$d"
        if [ -f "$d/classes.jar" ]; then x "$d/classes.jar" "$t/test-classes"; fi
    done
    rm -rf "$t/test-classes/META-INF"; exit 0
fi
mkdir -p "$t/generated-sources/r"
res=(-S src/main/res); pkgs=()
for a in "$t"/aar/main/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar); x "$a" "$d"
    if [ -f "$d/classes.jar" ]; then x "$d/classes.jar" "$t/classes"; fi
    for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then x "$j" "$t/classes"; fi; done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw \
    -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
