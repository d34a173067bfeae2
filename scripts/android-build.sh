#!/usr/bin/env bash
# Puts the AARs' classes into target/classes and makes the library R classes and the
# resource package (target/resources.ap_) with aapt. Called by Maven in generate-sources.
set -euo pipefail
aars=$1
target=$2
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes"

res_args=(-S src/main/res)
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        unzip -q -o "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt1 reads neither <id name="x"/> in values nor android:lStar (newer than its framework-res).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
        res_args+=(-S "$dir/res")
    fi
done

rm -rf "$target/classes/META-INF/versions" "$target/classes/META-INF/MANIFEST.MF" "$target/classes/module-info.class"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    --extra-packages "$extra" \
    -J "$gen" -F "$target/resources.ap_"

# The app's own R.java is hand-written in src/main/java.
rm -f "$gen/com/brideria/ewklf/R.java"
# The dropped android:lStar keeps its R field, with the value of lStar, for androidx.core's code.
core_r=$gen/androidx/core/R.java
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([^;]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
