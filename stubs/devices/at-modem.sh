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
# unterminated for a moment) with OK, a dial (ATD<number>) and the return
# to the data mode (ATO) with CONNECT, a voice dial (ATD<number>;) with OK, and
# only the few replies that a radio's start waits for:
#   AT+CREG?  -> +CREG: 1,1   (registered; MultiTechWavecom and IO270 wait for it)
#   AT+CGREG? -> +CGREG: 1,1  (GPRS attached; GPRSMultiTechWavecom waits for it)
#   AT+CSQ    -> +CSQ: 20,0   (signal strength, read as the RSSI)
#   AT+WS50?  -> -85          (the iDEN IO270's signal strength)
# The Bluetooth module's commands: ATDM,<address>,<service> (connect) -> OK, CONNECT;
# ATDI,<count>,<code> (inquiry) -> OK, one device "address,class,name", DONE.
# The PPP link itself is this machine's own network (see stubs/se/imsys/ppp), so
# after CONNECT the modem stays in command mode; only the Bluetooth connection and
# a dial to an IP address (ATD<a.b.c.d>, the IO1500's connection to its server) are a
# data mode: their lines are printed, not answered, until "+++" (OK, command mode).
# A line typed on this script's standard input is the far end of the connection: it
# goes to the radio while connected (from CONNECT until ATH or ATDH), else it is held
# until the next CONNECT. Every line in and out is printed.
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

connected=	# set from CONNECT until the hang-up
datamode=	# set in a data connection until +++
held=()		# lines typed while not connected

connect() {
	local l
	connected=1
	for l in "${held[@]}"; do
		far "$l"
	done
	held=()
}

far() {
	printf '%s\r\n' "$1" >&3
	echo "-> (far end) $1"
}

answer() {
	local cmd="${1//[$'\n\t\x1a']/}"
	cmd="${cmd#"${cmd%%[![:space:]]*}"}"
	[ -z "$cmd" ] && return
	if [ -n "$datamode" ] && [ "$cmd" != "+++" ]; then
		echo "<- (data) $cmd"
		return
	fi
	echo "<- $cmd"
	case "${cmd^^}" in
		+++)			datamode= ; reply OK ;;
		ATDM*)			reply OK CONNECT ; datamode=1 ; connect ;;	# Bluetooth connect
		ATDI*)			reply OK "00A0961A2B3C,5A020C,FarDevice" DONE ;;	# Bluetooth inquiry
		ATDH*|ATH*)		connected= ; reply OK ;;
		ATD*\;)			reply OK ;;			# voice call
		ATD*.*)			reply CONNECT ; datamode=1 ; connect ;;	# to a server
		ATD*)			reply CONNECT ; connect ;;
		ATO)			reply CONNECT ;;
		AT+CREG\?)		reply "+CREG: 1,1" OK ;;
		AT+CGREG\?)		reply "+CGREG: 1,1" OK ;;
		AT+CSQ)			reply "+CSQ: 20,0" OK ;;
		AT+WS50\?)		reply -85 OK ;;
		*)			reply OK ;;
	esac
}

# A line typed on standard input (a background job gets none: SIGTTIN ignored, its read fails)
typed() {
	local l
	[ -n "$stdin_open" ] && read -t 0 -u 5 || return
	if IFS= read -r -u 5 l; then
		if [ -n "$connected" ]; then far "$l"; else held+=("$l"); echo "   (held until CONNECT) $l"; fi
	else
		stdin_open=
	fi
}
exec 5<&0
stdin_open=1
trap '' TTIN

# Read through a pipe (bash's read would change the terminal's modes); the
# reading cat goes with this script, else it would swallow what reaches the modem end
exec 4< <(cat <&3 2>/dev/null)
reader=$!
trap 'kill $reader 2>/dev/null' EXIT
trap 'exit 0' TERM INT HUP

buf=
while :; do
	line=
	typed
	if IFS= read -r -t 0.2 -d $'\r' line; then
		answer "$buf$line"
		buf=
	elif [ $? -gt 128 ]; then
		if [ -n "$line" ]; then		# timed out in the middle of a line: wait on
			buf="$buf$line"
		elif [ -n "$buf" ]; then	# then a moment of silence: answer what came without a CR
			answer "$buf"
			buf=
		fi
	else
		exit 0				# the pair is gone
	fi
done <&4
