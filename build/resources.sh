#!/usr/bin/env bash
# Android resources for the Maven build, with Debian's aapt (aapt1):
#  - unpacks the AARs that maven-dependency-plugin copied to TARGET/aars, puts their classes in
#    TARGET/classes (javac and Robolectric read them there) and adds their res folders;
#  - compiles src/main/res and the AARs' res into TARGET/resources.ap_, with R.java for every
#    package that has resources (the app's own R.java in src/main/java stays the one compiled);
#  - fails when the compiled table gives a name of the app's R.java another id;
#  - points Robolectric at the result (com/android/tools/test_config.properties).
# Usage: build/resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
work=$target/aar
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S src/main/res)
pkgs=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt1 reads neither the <id name=".."/> shorthand nor android:lStar (API 31), which its
        # framework (API 29) lacks; lStar is put back into the generated R below.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# "type name id" for each int field of an R.java, ids in decimal.
ids() {
    awk '/class [A-Za-z_]+/ { match($0, /class [A-Za-z_]+/); type = substr($0, RSTART + 6, RLENGTH - 6) }
         /static (final )?int [A-Za-z_0-9]+ *=/ {
             line = $0; sub(/.*int /, "", line); split(line, kv, / *= */); sub(/;.*/, "", kv[2])
             print type, kv[1], kv[2] }' "$1" |
        while read -r type name id; do echo "$type $name $((id))"; done | sort
}
app=src/main/java/com/allenix/tv/R.java
# Names that have no resource (unused ones) are passed over.
wrong=$(join -j1 -o 1.2,2.2 <(ids "$app" | awk '{print $1 "/" $2, $3}' | sort) \
    <(ids "$gen/com/allenix/tv/R.java" | awk '{print $1 "/" $2, $1 "/" $2 "=" $3}' | sort) |
    awk '{ split($2, g, "="); if ($1 != g[2]) print g[1], "is", g[2], "not", $1 }')
if [ -n "$wrong" ]; then
    echo "R.java and the compiled table differ (see src/main/res/values/public.xml):" >&2
    echo "$wrong" >&2
    exit 1
fi
rm "$gen/com/allenix/tv/R.java"

# androidx.core reads ColorStateListItem_android_lStar: put android:lStar (0x01010647) back in
# its place, after android:color and android:alpha and before the library's own attributes.
perl -0pi -e '
    s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f)/$1, 0x01010647/;
    s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1 . ($2 + 1)/ge;
    s/(\n(\s*)public static final int ColorStateListItem_android_alpha = 1;)/$1\n$2public static final int ColorStateListItem_android_lStar = 2;/;
' "$gen/androidx/core/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.allenix.tv
PROPS
