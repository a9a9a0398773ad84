#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs that copy-dependencies put in
# target/aar-files (their classes into target/classes) and makes R and the resource apk
# target/batteryToast.ap_ with Debian's aapt against its framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
T=target
res=()
for aar in $T/aar-files/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null; fi
    done
    if [ -d "$d/res" ]; then
        # aapt v1 reads none of these aapt2-isms: <id name=..>, format= on android: attrs, forward @id/
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name=#<item type="id" name=#g' -e 's#</id>#</item>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
        find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res+=(-S "$d/res")
    fi
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $T/generated-sources/r -F $T/batteryToast.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:com.google.android.gms.common:com.google.android.material
