#!/usr/bin/env bash
# Run by Maven before compiling: unpacks each AAR and puts its classes.jar into the class output (the test
# libraries' into target/test-libs), runs Debian's aapt over the app's and the AARs' resources to make
# the R classes and target/resources.ap_, and tells Robolectric where that .ap_ and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
target=$root/target
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools"

resources=()
packages=()
for file in $(find "$target/aars" -name '*.aar' | sort); do
    aar=${file%.aar}
    mkdir -p "$aar"
    (cd "$aar" && jar xf "$file")
    case "$aar" in
        */androidx/test/*) classes=$target/test-libs ;;
        *) classes=$target/classes ;;
    esac
    if [ -f "$aar/classes.jar" ]; then
        (cd "$classes" && jar xf "$aar/classes.jar")
    fi
    if [ -d "$aar/res" ]; then
        resources+=(-S "$aar/res")
    fi
    if [ -s "$aar/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")")
    fi
done

aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" \
    -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.daldarix.fastdnschanger
EOF
