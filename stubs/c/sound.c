/*
 * Stand-in for the audio output device behind MyApp's sound natives (InitSound, LoadSounds,
 * PlaySound, IsNotPlaying). No audio is produced here: it only keeps the state the callers
 * rely on, the output format, whether the sounds were loaded, and which id was started when,
 * so that IsNotPlaying answers as if each sound lasted a fixed time.
 */
#include <jni.h>
#include <time.h>

#define SOUNDS 32
#define PLAY_MS 300

static int sampleRate, framesPerBuffer, loaded, lastId = -1;
static long startedMs[SOUNDS];

static long nowMs(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_InitSound(JNIEnv *env, jclass cls, jint rate, jint frames)
{
	sampleRate = rate > 0 ? rate : 48000;
	framesPerBuffer = frames > 0 ? frames : 512;
}

JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_LoadSounds(JNIEnv *env, jclass cls, jobject assets)
{
	loaded = assets != NULL;
}

/* pos: the buffer position to start from; the stand-in only notes the start time */
JNIEXPORT void JNICALL Java_brabelio_runsfast_MyApp_PlaySound(JNIEnv *env, jclass cls, jint id, jint pos)
{
	if (!loaded || id < 0 || id >= SOUNDS) return;
	lastId = id;
	startedMs[id] = nowMs() + 1;
}

JNIEXPORT jboolean JNICALL Java_brabelio_runsfast_MyApp_IsNotPlaying(JNIEnv *env, jclass cls, jint id)
{
	if (id < 0 || id >= SOUNDS || startedMs[id] == 0) return JNI_TRUE;
	return nowMs() + 1 - startedMs[id] >= PLAY_MS;
}
