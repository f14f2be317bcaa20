/* Stand-in for the app's native ffmpeg library libiemoji.so, which the project doesn't have: JNI methods of core.FFmpeg over Debian's ffmpeg/ffprobe. */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <jni.h>
#include <math.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Byte key of the stand-in's own subtitle cipher (every byte XOR 0x5A). */
#define CIPHER_KEY 0x5A
/* fd number on which the ffmpeg child writes its -progress report. */
#define PROGRESS_FD 3
#define STR_(x) #x
#define STR(x) STR_(x)

/* ---- Java helpers ---- */

static void throw_io(JNIEnv *env, const char *what, const char *path) {
    char msg[4096];
    snprintf(msg, sizeof msg, "%s: %s: %s", what, path, strerror(errno));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

/* UTF-8 bytes of s (String.getBytes("UTF-8"), not JNI's modified UTF-8), NUL-terminated; free() it. */
static char *utf8_of(JNIEnv *env, jstring s) {
    if (s == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) (*env)->ThrowNew(env, npe, "null string");
        return NULL;
    }
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    if (getBytes == NULL || cs == NULL) return NULL;
    jbyteArray arr = (jbyteArray) (*env)->CallObjectMethod(env, s, getBytes, cs);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t) n + 1);
    if (out == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *) out);
    out[n] = '\0';
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, cs);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

/* new String(bytes, "UTF-8"). */
static jstring string_of_utf8(JNIEnv *env, const char *buf, size_t len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    if (cls == NULL) return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) len);
    jstring cs = (*env)->NewStringUTF(env, "UTF-8");
    if (ctor == NULL || arr == NULL || cs == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize) len, (const jbyte *) buf);
    return (jstring) (*env)->NewObject(env, cls, ctor, arr, cs);
}

static void free_argv(char **argv) {
    if (argv == NULL) return;
    for (char **p = argv; *p != NULL; p++) free(*p);
    free(argv);
}

/*
 * argv for the child: "ffmpeg", the given extra options, then cmd[1..].
 * cmd[0] is the app's "ffmpeg" and is replaced by the one on PATH.
 */
static char **ffmpeg_argv(JNIEnv *env, jobjectArray cmd, const char **extra, int nextra) {
    if (cmd == NULL) {
        jclass npe = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (npe != NULL) (*env)->ThrowNew(env, npe, "null command");
        return NULL;
    }
    jsize n = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc((size_t) n + (size_t) nextra + 2, sizeof(char *));
    if (argv == NULL) return NULL;
    int k = 0;
    argv[k++] = strdup("ffmpeg");
    for (int i = 0; i < nextra; i++) argv[k++] = strdup(extra[i]);
    for (jsize i = 1; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        char *c = utf8_of(env, s);
        (*env)->DeleteLocalRef(env, s);
        if (c == NULL) { free_argv(argv); return NULL; }
        argv[k++] = c;
    }
    return argv;
}

/* ---- child processes ---- */

/*
 * Starts argv[0] from PATH (posix_spawnp: glibc's fork+exec) with stdin from /dev/null and
 * stdout onto stderr (Maven surefire reads the JVM's stdout), unless out_fd is given: then
 * stdout goes to out_fd. If extra_fd >= 0 it becomes PROGRESS_FD in the child.
 * Returns the pid, or -1 with errno set.
 */
static pid_t spawn(char **argv, int out_fd, int extra_fd) {
    posix_spawn_file_actions_t fa;
    if (posix_spawn_file_actions_init(&fa) != 0) return -1;
    posix_spawn_file_actions_addopen(&fa, STDIN_FILENO, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, out_fd >= 0 ? out_fd : STDERR_FILENO, STDOUT_FILENO);
    if (extra_fd >= 0) posix_spawn_file_actions_adddup2(&fa, extra_fd, PROGRESS_FD);
    /* Keep the JVM's other descriptors out of the child. */
    posix_spawn_file_actions_addclosefrom_np(&fa, extra_fd >= 0 ? PROGRESS_FD + 1 : STDERR_FILENO + 1);
    pid_t pid;
    int rc = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    if (rc != 0) { errno = rc; return -1; }
    return pid;
}

/* Exit status of pid (128+signal if killed), -1 on error. */
static int wait_child(pid_t pid) {
    int status;
    while (waitpid(pid, &status, 0) < 0) {
        if (errno != EINTR) return -1;
    }
    if (WIFEXITED(status)) return WEXITSTATUS(status);
    if (WIFSIGNALED(status)) return 128 + WTERMSIG(status);
    return -1;
}

/*
 * Pipe whose ends don't leak into other children; the write end is > PROGRESS_FD, so its dup2
 * onto PROGRESS_FD always clears close-on-exec.
 */
static int make_pipe(int fds[2]) {
    if (pipe2(fds, O_CLOEXEC) != 0) return -1;
    if (fds[1] <= PROGRESS_FD) {
        int w = fcntl(fds[1], F_DUPFD_CLOEXEC, PROGRESS_FD + 1);
        close(fds[1]);
        if (w < 0) { close(fds[0]); return -1; }
        fds[1] = w;
    }
    return 0;
}

/* Runs argv and collects its stdout (NUL-terminated, at most cap-1 bytes). Returns the exit status or -1. */
static int run_capture(char **argv, char *buf, size_t cap) {
    int fds[2];
    buf[0] = '\0';
    if (make_pipe(fds) != 0) return -1;
    pid_t pid = spawn(argv, fds[1], -1);
    close(fds[1]);
    if (pid < 0) { close(fds[0]); return -1; }
    size_t len = 0;
    char tmp[4096];
    for (;;) {
        ssize_t r = read(fds[0], tmp, sizeof tmp);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) break;
        size_t take = (size_t) r;
        if (take > cap - 1 - len) take = cap - 1 - len;
        memcpy(buf + len, tmp, take);
        len += take;
    }
    buf[len] = '\0';
    close(fds[0]);
    return wait_child(pid);
}

/* ---- ffprobe ---- */

/* ffprobe -v error [-count_frames] -select_streams v:0? -show_entries ENTRIES -of default=nw=1 PATH */
static int probe(const char *path, const char *entries, int video_stream, int count_frames,
                 char *buf, size_t cap) {
    char *argv[16];
    int k = 0;
    argv[k++] = "ffprobe";
    argv[k++] = "-v";
    argv[k++] = "error";
    if (count_frames) argv[k++] = "-count_frames";
    if (video_stream) { argv[k++] = "-select_streams"; argv[k++] = "v:0"; }
    argv[k++] = "-show_entries";
    argv[k++] = (char *) entries;
    argv[k++] = "-of";
    argv[k++] = "default=nw=1";
    argv[k++] = (char *) path;
    argv[k] = NULL;
    int rc = run_capture(argv, buf, cap);
    if (rc != 0) fprintf(stderr, "libiemoji: ffprobe %s on %s failed (status %d)\n", entries, path, rc);
    return rc;
}

/* Value of "key=value" in ffprobe's default output, or NULL. */
static const char *field(const char *out, const char *key) {
    size_t kl = strlen(key);
    for (const char *p = out; p != NULL && *p != '\0';) {
        if (strncmp(p, key, kl) == 0 && p[kl] == '=') return p + kl + 1;
        p = strchr(p, '\n');
        if (p != NULL) p++;
    }
    return NULL;
}

/* Container duration in seconds; < 0 if unknown. */
static double duration_seconds(const char *path) {
    char out[1024];
    if (probe(path, "format=duration", 0, 0, out, sizeof out) != 0) return -1;
    const char *v = field(out, "duration");
    char *end;
    double d = v != NULL ? strtod(v, &end) : 0;
    if (v == NULL || end == v) return -1;
    return d;
}

/* "num/den" -> num/den; 0 when not a valid rate (e.g. "0/0"). */
static double parse_rate(const char *v) {
    if (v == NULL) return 0;
    char *end;
    double num = strtod(v, &end);
    if (end == v) return 0;
    if (*end != '/') return num;
    double den = strtod(end + 1, NULL);
    return den > 0 ? num / den : 0;
}

/* ---- progress ---- */

/* "SS[.frac]", "MM:SS[.frac]" or "HH:MM:SS[.frac]" as seconds; < 0 if not a time. */
static double parse_time(const char *s) {
    double t = 0;
    const char *p = s;
    for (int part = 0; part < 3; part++) {
        char *end;
        double v = strtod(p, &end);
        if (end == p) return -1;
        t = t * 60 + v;
        if (*end != ':') return *end == '\0' ? t : -1;
        p = end + 1;
    }
    return -1;
}

/*
 * Expected output length in microseconds for the progress fraction: the first input's duration,
 * less -ss, capped by -t. 0 when unknown (then only the final 1.0 is reported).
 */
static long long expected_us(char **argv) {
    const char *input = NULL;
    double ss = 0, t = -1;
    for (int i = 1; argv[i] != NULL && argv[i + 1] != NULL; i++) {
        if (strcmp(argv[i], "-i") == 0 && input == NULL) input = argv[i + 1];
        else if (strcmp(argv[i], "-ss") == 0) { double v = parse_time(argv[i + 1]); if (v >= 0) ss = v; }
        else if (strcmp(argv[i], "-t") == 0) { double v = parse_time(argv[i + 1]); if (v >= 0) t = v; }
    }
    if (input == NULL) return 0;
    double d = duration_seconds(input);
    if (d < 0) return 0;
    d -= ss;
    if (t >= 0 && t < d) d = t;
    return d > 0 ? (long long) (d * 1e6) : 0;
}

/* Calls cb.onProgress(p) unless an exception is pending; returns 0 once one is. */
static int report(JNIEnv *env, jobject cb, jmethodID onProgress, float p) {
    if ((*env)->ExceptionCheck(env)) return 0;
    (*env)->CallVoidMethod(env, cb, onProgress, (jfloat) p);
    return !(*env)->ExceptionCheck(env);
}

/*
 * Runs ffmpeg to the end. With cb, progress comes from "-progress pipe:PROGRESS_FD" every 0.1 s
 * (out_time_us against expected_us) and is passed to cb.onProgress on this thread, ending with
 * 1.0 when ffmpeg exits 0.
 * A failed ffmpeg (non-zero exit, or not startable) is reported on stderr and the call returns
 * normally, as the callers have no error path; its output file is then absent or partial.
 */
static void run_ffmpeg(JNIEnv *env, jobjectArray cmd, jobject cb) {
    jmethodID onProgress = NULL;
    if (cb != NULL) {
        jclass cls = (*env)->GetObjectClass(env, cb);
        onProgress = (*env)->GetMethodID(env, cls, "onProgress", "(F)V");
        (*env)->DeleteLocalRef(env, cls);
        if (onProgress == NULL) return;
    }
    /* Global options after argv[0]: no stdin, no banner or stats line, warnings and errors only. */
    static const char *quiet[] = {"-nostdin", "-hide_banner", "-nostats", "-loglevel", "warning"};
    const char *extra[10];
    int nextra = 0;
    for (size_t i = 0; i < sizeof quiet / sizeof quiet[0]; i++) extra[nextra++] = quiet[i];
    if (cb != NULL) {
        extra[nextra++] = "-progress";
        extra[nextra++] = "pipe:" STR(PROGRESS_FD);
        extra[nextra++] = "-stats_period";
        extra[nextra++] = "0.1";
    }
    char **argv = ffmpeg_argv(env, cmd, extra, nextra);
    if (argv == NULL) return;

    int rc;
    if (cb == NULL) {
        pid_t pid = spawn(argv, -1, -1);
        rc = pid < 0 ? -1 : wait_child(pid);
    } else {
        long long total = expected_us(argv);
        int fds[2];
        if (make_pipe(fds) != 0) { free_argv(argv); return; }
        pid_t pid = spawn(argv, -1, fds[1]);
        close(fds[1]);
        if (pid < 0) {
            close(fds[0]);
            rc = -1;
        } else {
            /* Read key=value lines; keep draining after a callback throws so ffmpeg can finish. */
            int ok = 1;
            float last = -1;
            char line[512];
            size_t ll = 0;
            char tmp[4096];
            for (;;) {
                ssize_t r = read(fds[0], tmp, sizeof tmp);
                if (r < 0 && errno == EINTR) continue;
                if (r <= 0) break;
                for (ssize_t i = 0; i < r; i++) {
                    if (tmp[i] != '\n') {
                        if (ll < sizeof line - 1) line[ll++] = tmp[i];
                        continue;
                    }
                    line[ll] = '\0';
                    ll = 0;
                    if (!ok || total <= 0 || strncmp(line, "out_time_us=", 12) != 0) continue;
                    char *end;
                    long long us = strtoll(line + 12, &end, 10);
                    if (end == line + 12 || us < 0) continue;
                    float p = (float) ((double) us / (double) total);
                    if (p > 1) p = 1;
                    if (p > last && p < 1) { last = p; ok = report(env, cb, onProgress, p); }
                }
            }
            close(fds[0]);
            rc = wait_child(pid);
            if (rc == 0 && ok) report(env, cb, onProgress, 1.0f);
        }
    }
    if (rc != 0)
        fprintf(stderr, "libiemoji: ffmpeg failed (status %d): %s\n", rc,
                rc < 0 ? strerror(errno) : "see its output above");
    free_argv(argv);
}

/* ---- file cipher ---- */

/* Whole file into a malloc'd buffer; NULL with errno set on failure. */
static char *read_file(const char *path, size_t *len) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    size_t cap = 8192, n = 0;
    char *buf = malloc(cap);
    for (;;) {
        if (buf == NULL) { fclose(f); errno = ENOMEM; return NULL; }
        n += fread(buf + n, 1, cap - n, f);
        if (n < cap) break;
        cap *= 2;
        char *nb = realloc(buf, cap);
        if (nb == NULL) free(buf);
        buf = nb;
    }
    int err = ferror(f);
    fclose(f);
    if (err) { free(buf); errno = EIO; return NULL; }
    *len = n;
    return buf;
}

static void xor_bytes(char *buf, size_t len) {
    for (size_t i = 0; i < len; i++) buf[i] = (char) (buf[i] ^ CIPHER_KEY);
}

/* ---- JNI: com.evnenix.android.iemoji.core.FFmpeg (instance natives) ---- */

/* Debian's ffmpeg uses the system fontconfig, so nothing is set up under dir; it must be a directory. */
JNIEXPORT void JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_initFontConfig(JNIEnv *env, jobject thiz, jstring dir) {
    (void) thiz;
    char *d = utf8_of(env, dir);
    if (d == NULL) return;
    struct stat st;
    if (stat(d, &st) != 0) throw_io(env, "font config dir", d);
    else if (!S_ISDIR(st.st_mode)) { errno = ENOTDIR; throw_io(env, "font config dir", d); }
    free(d);
}

/* Frames of the first video stream: nb_frames from the header, else counted by decoding; 0 if unknown. */
JNIEXPORT jint JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_getFrameCount(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    char *p = utf8_of(env, path);
    if (p == NULL) return 0;
    char out[1024];
    long n = 0;
    if (probe(p, "stream=nb_frames", 1, 0, out, sizeof out) == 0) {
        const char *v = field(out, "nb_frames");
        if (v != NULL) n = strtol(v, NULL, 10);
    }
    if (n <= 0 && probe(p, "stream=nb_read_frames", 1, 1, out, sizeof out) == 0) {
        const char *v = field(out, "nb_read_frames");
        if (v != NULL) n = strtol(v, NULL, 10);
    }
    free(p);
    return n > 0 ? (jint) n : 0;
}

/* Container duration in milliseconds; 0 if unknown. */
JNIEXPORT jlong JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_getDuration(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    char *p = utf8_of(env, path);
    if (p == NULL) return 0;
    double d = duration_seconds(p);
    free(p);
    return d > 0 ? (jlong) llround(d * 1000.0) : 0;
}

/* Frame rate of the first video stream: avg_frame_rate, else r_frame_rate; 0 if unknown. */
JNIEXPORT jdouble JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_getFps(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    char *p = utf8_of(env, path);
    if (p == NULL) return 0;
    char out[1024];
    double fps = 0;
    if (probe(p, "stream=avg_frame_rate,r_frame_rate", 1, 0, out, sizeof out) == 0) {
        fps = parse_rate(field(out, "avg_frame_rate"));
        if (fps <= 0) fps = parse_rate(field(out, "r_frame_rate"));
    }
    free(p);
    return fps;
}

JNIEXPORT void JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_exec(JNIEnv *env, jobject thiz, jobjectArray cmd, jobject cb) {
    (void) thiz;
    run_ffmpeg(env, cmd, cb);
}

JNIEXPORT void JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_handleCommand(JNIEnv *env, jobject thiz, jobjectArray cmd) {
    (void) thiz;
    run_ffmpeg(env, cmd, NULL);
}

/* Reads an XOR-0x5A file and returns its text (UTF-8). Throws IOException if it can't be read. */
JNIEXPORT jstring JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_decryptFile(JNIEnv *env, jobject thiz, jstring path) {
    (void) thiz;
    char *p = utf8_of(env, path);
    if (p == NULL) return NULL;
    size_t len;
    char *buf = read_file(p, &len);
    if (buf == NULL) { throw_io(env, "decryptFile", p); free(p); return NULL; }
    free(p);
    xor_bytes(buf, len);
    jstring s = string_of_utf8(env, buf, len);
    free(buf);
    return s;
}

/* Writes inPath XOR 0x5A to outPath. Throws IOException if either file fails. */
JNIEXPORT void JNICALL
Java_com_evnenix_android_iemoji_core_FFmpeg_encryptFile(JNIEnv *env, jobject thiz, jstring inPath, jstring outPath) {
    (void) thiz;
    char *in = utf8_of(env, inPath);
    if (in == NULL) return;
    char *out = utf8_of(env, outPath);
    if (out == NULL) { free(in); return; }
    size_t len;
    char *buf = read_file(in, &len);
    if (buf == NULL) {
        throw_io(env, "encryptFile", in);
    } else {
        xor_bytes(buf, len);
        FILE *f = fopen(out, "wb");
        if (f == NULL) {
            throw_io(env, "encryptFile", out);
        } else {
            errno = 0;
            int bad = fwrite(buf, 1, len, f) != len || ferror(f);
            int saved = errno;
            if (fclose(f) != 0) bad = 1;
            else if (bad) errno = saved != 0 ? saved : EIO;
            if (bad) throw_io(env, "encryptFile", out);
        }
        free(buf);
    }
    free(in);
    free(out);
}
