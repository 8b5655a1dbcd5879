#!/bin/sh
# Android build glue for a Maven + Robolectric project (no Gradle, no Android SDK).
#   sh android.sh        -> make the AndroidX AARs usable by Maven: for every AAR in the dependency
#                           graph put its classes.jar beside it as <a>-<v>.jar in the local repository,
#                           and patch POMs (drop <type>aar</type> and [x.y.z] ranges). Run once before `mvn`.
#   sh android.sh res CP -> (called by the pom) aapt: R classes for the app and for every AAR on the
#                           class path CP, resource APK and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
if [ "$1" != res ]; then
  dp="-B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1"
  mkdir -p target/aar && cd target/aar   # no pom here: the project can't load before its pins BOM exists
  mvn -B -q org.apache.maven.plugins:maven-help-plugin:3.5.1:evaluate -Dexpression=settings.localRepository -Doutput=repo >/dev/null
  repo=$(cat repo); pins=$repo/uz/gavharlabs/livetranslator-pins/0/livetranslator-pins-0.pom; mkdir -p "${pins%/*}"; cd ../..
  bom() { echo "<project><modelVersion>4.0.0</modelVersion><groupId>uz.gavharlabs</groupId><artifactId>livetranslator-pins</artifactId>"
          echo "<version>0</version><packaging>pom</packaging><dependencyManagement><dependencies>"; cat; echo "</dependencies></dependencyManagement></project>"; }
  bom </dev/null > "$pins"
  for i in $(seq 40); do
    grep -rlE --include='*.pom' '<type>aar</type>|<version>\[[^],]*\]<' "$repo" | xargs -r sed -i \
      -e '/<type>aar<\/type>/d' -e 's#<version>\[\([^],]*\)\]</version>#<version>\1</version>#'
    # fails while POMs fetched by this very call still hold [x.y.z] ranges: patch them and go round again
    mvn $dp:tree -Dverbose -DoutputFile=target/aar/tree.txt > target/aar/out.txt 2>&1 || continue
    # as Gradle would: pin every artifact of the graph at the highest version seen in it, and all of
    # androidx.lifecycle at the group's highest (Gradle metadata constraints that POMs lack keep it aligned)
    grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[^:]+:(compile|runtime|test|provided)' target/aar/tree.txt \
      | awk -F: '{print $1":"$2, $4}' | sort -k2,2V | awk '{m[$1]=$2; split($1,p,":"); if (p[1] ~ /^androidx.lifecycle$/) g[p[1]]=$2}
        END {for (k in m) {split(k,p,":"); print "<dependency><groupId>" p[1] "</groupId><artifactId>" p[2] "</artifactId><version>" \
        (p[1] in g ? g[p[1]] : m[k]) "</version></dependency>"}}' | sort | bom > target/aar/pins.pom
    cmp -s target/aar/pins.pom "$pins" && mvn $dp:resolve > target/aar/out.txt 2>&1 && exit 0
    cmp -s target/aar/pins.pom "$pins" || { cp target/aar/pins.pom "$pins"; continue; }
    # jars Maven asked for that are not on Central: take classes.jar out of the AAR of the same name
    missing=$(grep -E 'could not be resolved|Could not find artifact' target/aar/out.txt | sed 's/for project [^ ]*//' \
      | grep -o '[A-Za-z0-9_.-]*:[A-Za-z0-9_.-]*:jar:[^ ,:]*' | sort -u)
    [ -n "$missing" ] || break
    echo "android.sh: AARs for" $missing
    echo "$missing" | while IFS=: read g a t v; do
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
        echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      done | bom | sed 's#<dependencyManagement>##; s#</dependencyManagement>##; s#livetranslator-pins#aars#' > target/aar/aars.xml
    mvn $dp:resolve -f target/aar/aars.xml -DoutputAbsoluteArtifactFilename=true -DoutputFile=list.txt
    for f in $(grep -o '/[^ ]*\.aar$' target/aar/list.txt); do
      unzip -p "$f" classes.jar > "${f%.aar}.jar" 2>/dev/null || cp "$f" "${f%.aar}.jar"
    done
  done
  cat target/aar/out.txt; exit 1
fi
# res mode: $2 = test class path from the pom; an entry X.jar that has an X.aar beside it is an AAR
out=target/android; rm -rf $out; mkdir -p $out/gen target/classes target/test-classes/com/android/tools
S=; P=; n=0
for j in $(echo "$2" | tr : ' '); do
  [ -f "${j%.jar}.aar" ] || continue
  n=$((n+1)); d=$out/$n
  unzip -qo "${j%.jar}.aar" 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || continue
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d'
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# API 29's aapt knows no foregroundServiceType "microphone": it reads the manifest without it
sed 's/ *android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > $out/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $out/AndroidManifest.xml -S src/main/res $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/gen -F $out/app.apk
javac -nowarn -d target/classes $(find $out/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=uz.gavharlabs.livetranslator\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$out/app.apk" > target/test-classes/com/android/tools/test_config.properties
