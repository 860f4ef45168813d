#!/bin/sh
# Builds the game and starts it as the MIDlet DDApp in MicroEmulator's 240x320 phone.
# Where there is no display: apt-get install xvfb; Xvfb :99 & export DISPLAY=:99
cd "$(dirname "$0")" || exit 1
mvn -q -DskipTests package || exit 1
# MicroEmulator reads the MIDlet's properties (MIDlet-Version) from a file: the JAR's manifest
(cd target && jar xf ddapp.jar META-INF/MANIFEST.MF) || exit 1
exec java -cp "target/lib/*" org.microemu.app.Main --device org/microemu/device/large/device.xml \
	--appclasspath target/ddapp.jar --propertiesjad target/META-INF/MANIFEST.MF DDApp
