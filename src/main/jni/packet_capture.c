/*
 * Native capture library of PacketCaptureService: records the IP packets read from the VPN
 * interface into a pcap file (link type 101, raw IP). It records only; the packets are not
 * relayed to the network.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/time.h>
#include <unistd.h>

#define LINKTYPE_RAW 101
#define SNAPLEN 65535
/* How long one wait on the interface lasts, so that stopCapture is seen soon. */
#define POLL_TIMEOUT_MS 100

static char *pcap_file_name;
static volatile int capturing;

JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_setPCapFileName(JNIEnv *env,
        jobject self, jstring fileName)
{
    free(pcap_file_name);
    pcap_file_name = NULL;
    if (fileName != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, fileName, NULL);
        pcap_file_name = strdup(s);
        (*env)->ReleaseStringUTFChars(env, fileName, s);
    }
}

JNIEXPORT jstring JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_getPCapFileName(JNIEnv *env,
        jobject self)
{
    return pcap_file_name != NULL ? (*env)->NewStringUTF(env, pcap_file_name) : NULL;
}

/*
 * Length of the IP packet that starts at p, from its header: 0 while too few bytes are there to
 * tell, -1 when it is no IPv4 or IPv6 header.
 */
static long packet_length(const uint8_t *p, size_t n)
{
    long len;

    if (n < 1) {
        return 0;
    }
    switch (p[0] >> 4) {
    case 4:
        if (n < 4) {
            return 0;
        }
        len = (p[2] << 8) | p[3];
        return len >= 20 ? len : -1;
    case 6:
        if (n < 6) {
            return 0;
        }
        return 40 + ((p[4] << 8) | p[5]);
    default:
        return -1;
    }
}

static void write_record(FILE *out, const uint8_t *p, size_t len)
{
    struct timeval tv;
    uint32_t rec[4];

    gettimeofday(&tv, NULL);
    rec[0] = (uint32_t) tv.tv_sec;
    rec[1] = (uint32_t) tv.tv_usec;
    rec[2] = (uint32_t) (len < SNAPLEN ? len : SNAPLEN);
    rec[3] = (uint32_t) len;
    fwrite(rec, sizeof(rec), 1, out);
    fwrite(p, 1, rec[2], out);
}

/*
 * Reads the interface until stopCapture. A real TUN device gives one packet a read; any other
 * stream may give several or part of one, so packets are split by their IP header's length and a
 * partial one waits for the next read.
 */
JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_startCapture(JNIEnv *env,
        jobject self, jint fd)
{
    static uint8_t buf[2 * 65536];
    struct {
        uint32_t magic;
        uint16_t version_major, version_minor;
        int32_t thiszone;
        uint32_t sigfigs, snaplen, network;
    } header = { 0xa1b2c3d4, 2, 4, 0, 0, SNAPLEN, LINKTYPE_RAW };
    size_t have = 0;
    FILE *out;

    capturing = 1;
    if (pcap_file_name == NULL || (out = fopen(pcap_file_name, "wb")) == NULL) {
        return;
    }
    fwrite(&header, sizeof(header), 1, out);
    fflush(out);

    while (capturing) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        int r = poll(&pfd, 1, POLL_TIMEOUT_MS);
        ssize_t n;
        size_t off = 0;

        if (r < 0 && errno == EINTR) {
            continue;
        }
        if (r < 0 || (r > 0 && (pfd.revents & (POLLERR | POLLNVAL)))) {
            break;
        }
        if (r == 0) {
            continue;
        }
        n = read(fd, buf + have, sizeof(buf) - have);
        if (n < 0 && (errno == EINTR || errno == EAGAIN)) {
            continue;
        }
        if (n <= 0) {
            break;
        }
        have += (size_t) n;
        while (off < have) {
            long len = packet_length(buf + off, have - off);
            if (len == 0 || (size_t) len > have - off) {
                break;
            }
            if (len < 0) {
                /* not IP: kept as one record, as a TUN device would give it */
                len = (long) (have - off);
            }
            write_record(out, buf + off, (size_t) len);
            off += (size_t) len;
        }
        memmove(buf, buf + off, have - off);
        have -= off;
        fflush(out);
    }
    fclose(out);
}

JNIEXPORT void JNICALL
Java_jp_co_alneto_android_packetcapture_PacketCaptureService_stopCapture(JNIEnv *env,
        jobject self)
{
    capturing = 0;
}
