#!/usr/bin/env bash
# The part of Android's Gradle build that Maven lacks; pom.xml runs it before compiling. It unpacks
# the AARs fetched into target/aar (target/aar-test for the tests), puts their classes on the class
# path, links every resource and Capacitor's assets with Debian's aapt into target/aheadly.ap_, and
# gives each library package an R class with the linked ids. The app's own R and
# androidx.coordinatorlayout's are committed (src/main/java) and are not generated.
set -euo pipefail
cd "$(dirname "$0")"
target=target
framework=/usr/share/android-framework-res/framework-res.apk
capacitor=node_modules/@capacitor/android/capacitor/src/main
localnotifications=node_modules/@capacitor/local-notifications/android/src/main

rm -rf "$target/unpacked" "$target/generated-sources/r" "$target/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/r" "$target/unpacked"
resources=(-S src/main/res -S "$capacitor/res" -S "$localnotifications/res")
packages=(com.getcapacitor.android com.capacitorjs.plugins.localnotifications)

for aar in "$target"/aar-test/*.aar; do
    unpacked="$target/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" classes.jar -d "$unpacked"
    unzip -qo "$unpacked/classes.jar" -d "$target/test-classes"
done
for aar in "$target"/aar/*.aar; do
    unpacked="$target/unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$unpacked"
    [ -f "$unpacked/classes.jar" ] && unzip -qo "$unpacked/classes.jar" -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml")")
    [ -d "$unpacked/res" ] || continue
    # Android 10's aapt knows neither the <id> element nor API 31's android:lStar.
    find "$unpacked/res" -name '*.xml' -path '*/values*' -exec \
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/"android:lStar"/d' {} +
    resources+=(-S "$unpacked/res")
done

aapt package -f --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${resources[@]}" \
    -A src/main/assets -A "$capacitor/assets" -I "$framework" -F "$target/aheadly.ap_" -J "$target/r"

generated="$target/r/R.java"
# androidx.core reads ColorStateListItem_android_lStar; without the attribute it reads the lStar entry.
sed -i 's/^\(\s*public static int ColorStateListItem_\)lStar\(\s*=.*\)$/&\n\1android_lStar\2/' "$generated"
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    case "$package" in com.pelnoro.aheadly|androidx.coordinatorlayout) continue ;; esac
    mkdir -p "$target/generated-sources/r/${package//.//}"
    sed "s/^package com\.pelnoro\.aheadly;/package $package;/" "$generated" > "$target/generated-sources/r/${package//.//}/R.java"
done
