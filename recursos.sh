#!/bin/bash
# Passo de recursos do build (Maven, generate-sources): desempacota os AARs em target/classes,
# liga os recursos do app e das bibliotecas com o aapt2 do Debian e aponta o Robolectric para eles.
set -euo pipefail
T=target
rm -rf $T/aar $T/res-zip $T/gen-r
mkdir -p $T/aar $T/res-zip $T/gen-r $T/classes $T/test-classes/com/android/tools

# Atributos da API 31+ que faltam ao framework-res.apk (API 29) do Debian: ver stubs/android-api31
aapt2 compile --dir stubs/android-api31/res -o $T/res-zip/android-api31.zip
aapt2 link -x --manifest stubs/android-api31/AndroidManifest.xml -o $T/android-api31.apk $T/res-zip/android-api31.zip

pacotes=(); zips=()
for aar in $T/aars/*.aar; do
  nome=$(basename "$aar" .aar); d=$T/aar/$nome
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$T/res-zip/$nome.zip"
    zips+=("$T/res-zip/$nome.zip")
  fi
  if [ -s "$d/R.txt" ]; then pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
done

aapt2 compile --dir src/main/res -o $T/res-zip/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk -I $T/android-api31.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay -o $T/resources.apk --java $T/gen-r \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" "${zips[@]}" -R $T/res-zip/app.zip
# O R do app é o src/main/java/com/valratro/paraguacu/R.java
rm $T/gen-r/com/valratro/paraguacu/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.valratro.paraguacu
FIM
