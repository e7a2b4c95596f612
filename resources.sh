#!/usr/bin/env bash
# Does here what Gradle's Android plugin does: fetches the AARs, unpacks their classes into
# target/classes, links the app's, Capacitor's and the AARs' resources with Debian's aapt into
# target/app.apk, writes the libraries' R classes and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
t=$PWD/target cap=node_modules/@capacitor/android/capacitor/src/main
# AndroidX POMs name their AARs as jars, so Maven can't resolve them transitively: the whole set is
# listed flat, each with its transitive dependencies excluded.
aars="androidx.activity:activity:1.11.0 androidx.annotation:annotation-experimental:1.4.1
  androidx.appcompat:appcompat:1.7.1 androidx.appcompat:appcompat-resources:1.7.1 androidx.arch.core:core-runtime:2.2.0
  androidx.coordinatorlayout:coordinatorlayout:1.3.0 androidx.core:core:1.17.0 androidx.core:core-viewtree:1.0.0
  androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0 androidx.drawerlayout:drawerlayout:1.0.0
  androidx.emoji2:emoji2:1.3.0 androidx.emoji2:emoji2-views-helper:1.2.0 androidx.fragment:fragment:1.8.9
  androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-livedata:2.6.2
  androidx.lifecycle:lifecycle-livedata-core:2.6.2 androidx.lifecycle:lifecycle-process:2.6.2
  androidx.lifecycle:lifecycle-runtime:2.6.2 androidx.lifecycle:lifecycle-viewmodel:2.6.2
  androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.2 androidx.loader:loader:1.0.0
  androidx.profileinstaller:profileinstaller:1.4.0 androidx.savedstate:savedstate:1.2.1 androidx.startup:startup-runtime:1.1.1
  androidx.tracing:tracing:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
  androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0 androidx.webkit:webkit:1.14.0
  com.google.android.gms:play-services-base:18.5.0 com.google.android.gms:play-services-basement:18.4.0
  com.google.android.gms:play-services-location:21.3.0 com.google.android.gms:play-services-tasks:18.2.0
  org.apache.cordova:framework:14.0.1 androidx.test:monitor:1.8.0"
if [ ! -f $t/aar/pom.xml ]; then
  mkdir -p $t/aar
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>aar</groupId><artifactId>aar</artifactId><version>1</version><dependencies>'
    for aar in $aars; do IFS=: read -r group name version <<< "$aar"
      echo "<dependency><groupId>$group</groupId><artifactId>$name</artifactId><version>$version</version><type>aar</type>"
      echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done
    echo '</dependencies></project>'; } > $t/aar/pom.xml.tmp
  mvn -q -B -f $t/aar/pom.xml.tmp org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=$t/aar
  mv $t/aar/pom.xml.tmp $t/aar/pom.xml
fi
rm -rf $t/unpacked $t/generated-sources/r && mkdir -p $t/unpacked/attrs/res/values $t/classes $t/generated-sources/r
res=(-S src/main/res -S $cap/res) packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=$t/unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# aapt 1 knows neither aapt2's <id name="x"/> shorthand nor attributes newer than its API 29
# framework, so the shorthand is spelled out and android:lStar gets its real id in a small package.
sed -i 's/<id name=/<item type="id" name=/g' $t/unpacked/*/res/values*/*.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/unpacked/attrs/res/values/attrs.xml
echo '<manifest package="android"/>' > $t/unpacked/attrs/AndroidManifest.xml
aapt package -f -x -M $t/unpacked/attrs/AndroidManifest.xml -S $t/unpacked/attrs/res -F $t/unpacked/attrs.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -I $t/unpacked/attrs.apk \
  --extra-packages $packages -J $t/generated-sources/r -F $t/app.apk 2> $t/aapt.log || { cat $t/aapt.log; exit 1; }
# The app's own R.java is the one in src/main/java.
rm $t/generated-sources/r/com/evvolia/team/R.java
mkdir -p $t/classes/com/android/tools
cat > $t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.apk
android_custom_package=com.evvolia.team
END
