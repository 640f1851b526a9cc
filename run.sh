#!/usr/bin/env bash
# Starts one phone in a MicroEmulator window: ./run.sh NAME (each name keeps its own record stores).
set -e
cd "$(dirname "$0")"
name=${1:-phone1}
if [ ! -f target/classpath.txt ] || [ pom.xml -nt target/classpath.txt ] || [ -n "$(find src stubs -newer target/classpath.txt -type f | head -1)" ]; then
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp="target/classes:$(cat target/classpath.txt)"
# Bluetooth: BlueCove's emulated radio, one EmuServer for all phones (settings stubs/bluecove.emulator.properties, log phones/emuserver.log)
bt_port=${BT_EMU_PORT:-18093}
mkdir -p phones
if ! (exec 3<>"/dev/tcp/127.0.0.1/$bt_port") 2>/dev/null; then
    nohup java "-Dbluecove.emulator.properties=$PWD/stubs/bluecove.emulator.properties" -cp "$cp" com.intel.bluetooth.emu.EmuServer --port "$bt_port" > phones/emuserver.log 2>&1 &
    sleep 2
fi
bt=(-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost "-Dbluecove.emu.rmiRegistryPort=$bt_port")
# ./run.sh obex: the OBEX receiver stand-in, a plain device that appends what it receives to phones/obex-received.txt
if [ "$name" = obex ]; then
    exec java "${bt[@]}" -cp "$cp" obexreceiver.ObexReceiver phones/obex-received.txt
fi
# ./run.sh gps [PORT]: the Bluetooth GPS receiver stand-in instead of a phone (README, "Choosing the GPS")
if [ "$name" = gps ]; then
    exec java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort="$bt_port" -cp "$cp" gpsreceiver.GpsReceiver "${GPS_FEED:-stubs/gpsreceiver/park-cafe.nmea}" ${2:+"$2"}
fi
mkdir -p "phones/$name"
# each phone keeps its own Bluetooth address (phones/NAME/bt-address)
[ -f "phones/$name/bt-address" ] || printf '0B10000001%02X\n' "$(ls phones/*/bt-address 2>/dev/null | wc -l)" > "phones/$name/bt-address"
bt+=("-Dbluecove.deviceAddress=$(cat "phones/$name/bt-address")")
# camera and SMS stand-ins (the outbox is phones/NAME/outbox.txt); files: phones/NAME/.microemulator/filesystem
devices=(-Dsupports.video.capture=true "-Dfindme.sms.outbox=$PWD/phones/$name/outbox.txt")
# the phone's own GPS (JSR-179 stand-in) gives the fixes in GPS_FIXES, by default at the park cafe of the example seed
devices+=("-Dfindme.gps.file=${GPS_FIXES:-$PWD/stubs/javax/microedition/location/fixes.txt}")
# the sync server stand-in, started once for all phones (log: phones/syncserver.log); the phone reaches it as its HTTP proxy
sync_port=${SYNC_PORT:-18089}
if ! (exec 3<>"/dev/tcp/127.0.0.1/$sync_port") 2>/dev/null; then
    nohup java -cp "$cp" syncserver.SyncServer "$sync_port" "${SYNC_SEED:-stubs/syncserver/seed.txt}" > phones/syncserver.log 2>&1 &
    sleep 1
fi
devices+=(-Dhttp.proxyHost=127.0.0.1 "-Dhttp.proxyPort=$sync_port")
exec java -Duser.home="$PWD/phones/$name" "${devices[@]}" "${bt[@]}" -cp "$cp" org.microemu.app.Main --appclassloader system --impl org.microemu.cldc.file.FileSystem --quit findMe.FindMe
