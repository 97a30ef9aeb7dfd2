#!/usr/bin/env python3
#
# Stand-in for a Mobitex radio modem speaking MASC (the Ericsson/Wavenet modem that
# se.elnolia.erv.mobitex.modem.masc.MascDriver drives for avid.TestMascModem and the
# Boomer3 radio) on the device end of a socat pseudo-terminal pair:
#
#   socat pty,raw,echo=0,link=/tmp/masc-radio pty,raw,echo=0,link=/tmp/masc-modem &
#   stubs/devices/masc-modem.py /tmp/masc-modem [GATEWAY_ADDRESS [GATEWAY_HPID]] &
#   java -Djavax.comm.serial3=/tmp/masc-radio -cp target/m2mapp.jar avid.TestMascModem
#
# MASC frames end with CR. It answers the driver's first wake-up (RACK, "^!") with "^*-",
# acknowledges each information frame ("^*0", "^*1", ...), and answers
#   F P:   (terminal MAN request)  -> F P01922F:  (terminal MAN 102959)
#   M...   (an MPAK to send)       -> F H:        (MPAK sent to the network), its text printed
# and only acknowledges the other information frames.
# A line typed on its standard input reaches the terminal as an MPAK from the gateway
# (MOBITEX_GATEWAY_ADDRESS and MOBITEX_GATEWAY_HPID of the radio, 103087 and 137 unless
# given): an HPDATA MPAK "M:" sender, addressee, flags, type 04, time, HPID, then the
# AvidMPAK bytes (sequence 00, type 03 unencrypted, the line), all as hex digits.
# An information frame is ^, its length (4 hex digits), the body, a checksum (2 hex digits,
# XOR of the characters before it) and CR. Every frame in and out is printed.
#
import os
import select
import signal
import sys
import time

TERMINAL_MAN = "01922F"


def frame(body):
    f = "^%04X" % (len(body) + 8) + body
    check = 0
    for ch in f:
        check ^= ord(ch)
    return f + "%02X\r" % check


def send(fd, text):
    print("->", repr(text), flush=True)
    os.write(fd, text.encode("latin-1"))


def mpak(gateway, hpid, line):
    data = b"\x00\x03" + line.encode("latin-1")
    return "M:%06X%s0004000000%02X%s" % (gateway, TERMINAL_MAN, hpid, data.hex().upper())


def main():
    if not 2 <= len(sys.argv) <= 4:
        print("usage: %s DEVICE-END-OF-SOCAT-PAIR [GATEWAY_ADDRESS [GATEWAY_HPID]]" % sys.argv[0],
              file=sys.stderr)
        sys.exit(2)
    fd = os.open(sys.argv[1], os.O_RDWR | os.O_NOCTTY)
    gateway = int(sys.argv[2]) if len(sys.argv) > 2 else 103087
    hpid = int(sys.argv[3]) if len(sys.argv) > 3 else 137
    signal.signal(signal.SIGTTIN, signal.SIG_IGN)
    inputs = [fd, 0]
    typed = b""
    seq = 0
    started = False
    buf = b""
    while True:
        if 0 in select.select(inputs, [], [])[0]:
            try:
                data = os.read(0, 1024)
            except OSError:                     # a background job: SIGTTIN ignored, the read fails
                data = b""
            if not data:
                inputs.remove(0)                # no more typed lines
            typed += data
            while b"\n" in typed:
                line, typed = typed.split(b"\n", 1)
                if line.strip():
                    send(fd, frame(mpak(gateway, hpid, line.decode("latin-1").strip())))
            continue
        data = os.read(fd, 256)
        if not data:
            break
        buf += data
        while b"\r" in buf:
            line, buf = buf.split(b"\r", 1)
            f = line.decode("latin-1").lstrip("\n")
            if not f:
                continue
            print("<-", repr(f), flush=True)
            if len(f) < 6 or f[1] in "*?!&#":      # control frames: ACK, NACK, RACK, SACK, SENS
                if f == "^!" and not started:
                    send(fd, "^*-\r")
                continue
            started = True
            send(fd, "^*%d\r" % seq)
            seq ^= 1
            time.sleep(0.3)                         # the answer comes as a frame of its own
            body = f[5:-2]
            if body.startswith("F P"):
                send(fd, frame("F P%s:" % TERMINAL_MAN))
            elif body.startswith("M"):
                print("   (MPAK text)", bytes.fromhex(body[30:]).decode("latin-1"), flush=True)
                send(fd, frame("F H:"))


if __name__ == "__main__":
    main()
