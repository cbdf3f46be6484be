#!/usr/bin/env bash
# Build step that Maven runs in generate-sources: unpacks the AARs onto the class path, makes R
# and target/resources.ap_ with Debian's aapt, and writes what the test JVM needs to reach the
# stand-in server (a hosts file and a certificate) and Robolectric's test_config.properties.
set -euo pipefail
password=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

# AAR classes go onto the class path; androidx.test comes with Robolectric and is for tests only
for f in $t/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    d=$t/aar/$n
    rm -rf "$d"
    unzip -q -o "$f" -d "$d"
    dest=$t/classes
    case $n in androidx.test.*) dest=$t/test-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qq -o "$j" -x 'META-INF/*' -d "$dest" 2>/dev/null || [ $? = 11 ]; fi
    done
done

# the app's resources first, then dependents before their dependencies
res=(-S src/main/res)
pkgs=()
for n in com.android.support.design com.android.support.appcompat-v7 com.android.support.recyclerview-v7 \
         com.onesignal.OneSignal $(ls $t/aar); do
    d=$t/aar/$n
    case " ${res[*]} " in *" $d/res "*) continue ;; esac
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        case " ${pkgs[*]:-} " in *" $p "*) ;; *) pkgs+=("$p") ;; esac
    fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=free.musicplayer.floatingtube.tubemusic
PROPS

# the names that the app's code calls, and this machine's own name, all point at the stand-in
names="www.youtube.com youtube.com i.ytimg.com yt3.ggpht.com suggestqueries.google.com accounts.google.com"
names="$names accounts.youtube.com r1.googlevideo.com"
echo "127.0.0.1 $names localhost $(hostname)" > $t/hosts
if [ ! -f $t/standin.p12 ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
        -ext "SAN=$(echo $names | sed 's/\([^ ]*\)/dns:\1/g; s/ /,/g')" -storetype PKCS12 \
        -keystore $t/standin.p12 -storepass "$password" -keypass "$password" 2>/dev/null
fi
