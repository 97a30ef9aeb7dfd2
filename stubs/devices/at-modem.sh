#!/bin/bash
#
# Stand-in for a serial AT radio modem (the Hayes modem of ATModem, the MultiTech
# GPRS/CDMA modem of MultiTechWavecom, the iDEN IO270/IO1500, the Bluetooth module)
# on the device end of a socat pseudo-terminal pair:
#
#   socat pty,raw,echo=0,link=/tmp/m2m-radio pty,raw,echo=0,link=/tmp/m2m-modem &
#   java -Djavax.comm.serial3=/tmp/m2m-radio -jar target/m2mapp.jar -c M2MApp.ini
#   stubs/devices/at-modem.sh /tmp/m2m-modem
#
# It answers each command line (ended by CR, or "+++" and other text left
# unterminated for half a second) with OK, a dial (ATD<number>) and the return
# to the data mode (ATO) with CONNECT, and
# only the few replies that a radio's start waits for:
#   AT+CREG?  -> +CREG: 1,1   (registered; MultiTechWavecom and IO270 wait for it)
#   AT+CGREG? -> +CGREG: 1,1  (GPRS attached; GPRSMultiTechWavecom waits for it)
#   AT+CSQ    -> +CSQ: 20,0   (signal strength, read as the RSSI)
# The PPP link itself is this machine's own network (see stubs/se/imsys/ppp), so
# after CONNECT the modem stays in command mode. Every line in and out is printed.
#
dev="$1"
if [ -z "$dev" ]; then
	echo "usage: $0 DEVICE-END-OF-SOCAT-PAIR" >&2
	exit 2
fi
exec 3<>"$dev" || exit 1

reply() {
	local r
	for r in "$@"; do
		printf '\r\n%s\r\n' "$r" >&3
		echo "-> $r"
	done
}

answer() {
	local cmd="${1//[$'\n\t\x1a']/}"
	cmd="${cmd#"${cmd%%[![:space:]]*}"}"
	[ -z "$cmd" ] && return
	echo "<- $cmd"
	case "${cmd^^}" in
		ATDM*|ATDI*|ATDH*)	reply OK ;;		# Bluetooth connect/inquiry/hang-up commands
		ATD*|ATO)		reply CONNECT ;;
		AT+CREG\?)		reply "+CREG: 1,1" OK ;;
		AT+CGREG\?)		reply "+CGREG: 1,1" OK ;;
		AT+CSQ)			reply "+CSQ: 20,0" OK ;;
		*)			reply OK ;;
	esac
}

# Read through a pipe (bash's read would change the terminal's modes); the
# reading cat goes with this script, else it would swallow what reaches the modem end
exec 4< <(cat <&3 2>/dev/null)
reader=$!
trap 'kill $reader 2>/dev/null' EXIT
trap 'exit 0' TERM INT HUP

buf=
while :; do
	line=
	if IFS= read -r -t 0.5 -d $'\r' line; then
		answer "$buf$line"
		buf=
	elif [ $? -gt 128 ]; then
		if [ -n "$line" ]; then		# timed out in the middle of a line: wait on
			buf="$buf$line"
		elif [ -n "$buf" ]; then	# then half a second of silence: answer what came without a CR
			answer "$buf"
			buf=
		fi
	else
		exit 0				# the pair is gone
	fi
done <&4
