#!/bin/bash
# Does what the Android Gradle plugin would: puts each AAR's classes in target/classes and compiles the app's
# and the AARs' resources with aapt into target/resources.ap_ (loaded by Robolectric) plus the libraries' R classes.
set -euo pipefail
T=$1 FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "android.sh: needs aapt: apt-get install aapt android-framework-res" >&2; exit 1; }
aars=$(ls "$T/aar")
if [ -f "$T/resources.ap_" ] && [ "$aars" = "$(cat "$T/aar.list" 2>/dev/null)" ] \
    && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$T/resources.ap_")" ]; then exit 0; fi
rm -rf "$T/aar-x" "$T/r"; mkdir -p "$T/classes" "$T/r"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"; done
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither android:lStar (API 31; a local attr of that field name keeps androidx.core's
    # R.styleable.ColorStateListItem_android_lStar) nor the <id name=…/> shorthand.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
done
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $FW --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$T/r" -F "$T/resources.ap_"
# The app's own R classes are committed (src/main/java); public.xml keeps their ids.
rm -rf "$T/r/com/brivafen"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
echo "$aars" > "$T/aar.list"
