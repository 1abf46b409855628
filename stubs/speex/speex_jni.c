/*
 * Stand-in for the native "speex" library that both Speex classes load
 * (com.peltadex.android.horizoncall.support.Speex and
 * com.peltadex.android.horizoncalllibrary.support.Speex): JNI glue over Debian's libspeex
 * (libspeex-dev), narrowband, 8 kHz, 160 samples (320 bytes) a frame, 5 frames a call packet.
 * libspeex carries no echo canceller or preprocessor, so those switches pass the signal through.
 * Built by the Maven build into target/native/libspeex.so.
 *
 * Each Speex object has its own encoder and decoder, made by init and freed by destroy.
 * Call audio (appJNI, arguments as the callers pass them: the 8th is echo cancelling, the 9th
 * says no packet is to be played, the 10th mutes the microphone): each call encodes one frame; the fifth of a packet writes the
 * packet and returns its length (0 before). With a received packet and play index 0, all five
 * frames are decoded into the 1600-byte playback buffer, frame k into slot k + 1 (mod 5), since
 * both callers advance the play index before playing a slot.
 * Voicemail (chunks): startChunk begins a chunk, encodeChunkPacket adds a frame, finishChunk and
 * getChunk copy the chunk so far (its last byte padded with Speex's terminator bits) without
 * changing it; setDecodeBuffer loads bytes to decode, decodeChunk decodes one frame (320 bytes
 * or a negative value at the end); chunkCharPtr and chunkBitPtr tell the position in whichever
 * of the two was used last.
 * The library's getData and getInfo give the REST user and password: the system property
 * horizon.rest.user / horizon.rest.password, else the environment variable HORIZON_REST_USER /
 * HORIZON_REST_PASSWORD, else "".
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>

#define FRAME_SAMPLES 160
#define FRAME_BYTES 320
#define FRAMES_IN_PACKET 5
#define MAX_CODECS 8
/* Five frames of quality 9 or 10 would not fit the callers' 229-byte packets. */
#define MAX_QUALITY 8
/* Room for a voicemail chunk or the library's largest packet buffer without regrowing. */
#define BITS_BUFFER 32768

#define APP(name) Java_com_peltadex_android_horizoncall_support_Speex_##name
#define LIB(name) Java_com_peltadex_android_horizoncalllibrary_support_Speex_##name

typedef struct {
	jobject owner;
	void *enc;
	void *dec;
	SpeexBits encBits;
	SpeexBits decBits;
	SpeexBits *last;
} Codec;

static Codec codecs[MAX_CODECS];

static Codec *find(JNIEnv *env, jobject thiz)
{
	int i;
	for (i = 0; i < MAX_CODECS; i++)
		if (codecs[i].owner != NULL && (*env)->IsSameObject(env, codecs[i].owner, thiz))
			return &codecs[i];
	return NULL;
}

static void init_bits(SpeexBits *bits)
{
	speex_bits_init(bits);
	bits->chars = realloc(bits->chars, BITS_BUFFER);
	bits->buf_size = BITS_BUFFER;
	speex_bits_reset(bits);
}

static jint destroy_codec(JNIEnv *env, jobject thiz)
{
	Codec *c = find(env, thiz);
	if (c == NULL)
		return -1;
	speex_encoder_destroy(c->enc);
	speex_decoder_destroy(c->dec);
	speex_bits_destroy(&c->encBits);
	speex_bits_destroy(&c->decBits);
	(*env)->DeleteGlobalRef(env, c->owner);
	memset(c, 0, sizeof(Codec));
	return 0;
}

static jfloat set_quality(JNIEnv *env, jobject thiz, jint quality)
{
	Codec *c = find(env, thiz);
	int bitrate = 0;
	if (c == NULL)
		return -1;
	if (quality < 0)
		quality = 0;
	if (quality > MAX_QUALITY)
		quality = MAX_QUALITY;
	speex_encoder_ctl(c->enc, SPEEX_SET_QUALITY, &quality);
	speex_encoder_ctl(c->enc, SPEEX_GET_BITRATE, &bitrate);
	return (jfloat) bitrate;
}

static jint init_codec(JNIEnv *env, jobject thiz, jint quality, jboolean vbr)
{
	int i, on = 1;
	Codec *c;
	destroy_codec(env, thiz);
	for (i = 0; i < MAX_CODECS && codecs[i].owner != NULL; i++)
		;
	if (i == MAX_CODECS)
		return -1;
	c = &codecs[i];
	c->owner = (*env)->NewGlobalRef(env, thiz);
	c->enc = speex_encoder_init(&speex_nb_mode);
	c->dec = speex_decoder_init(&speex_nb_mode);
	init_bits(&c->encBits);
	init_bits(&c->decBits);
	c->last = &c->encBits;
	speex_encoder_ctl(c->enc, SPEEX_SET_VAD, &on);
	speex_encoder_ctl(c->enc, SPEEX_SET_DTX, &on);
	if (vbr)
		speex_encoder_ctl(c->enc, SPEEX_SET_VBR, &on);
	set_quality(env, thiz, quality);
	return 0;
}

/* The bits so far without changing them; a partial last byte gets a 0 bit and then 1 bits. */
static jint copy_bits(JNIEnv *env, SpeexBits *bits, jbyteArray out)
{
	jint n = bits->charPtr + (bits->bitPtr ? 1 : 0);
	jint max = (*env)->GetArrayLength(env, out);
	unsigned char *copy;
	if (n > max)
		n = max;
	copy = malloc(n + 1);
	memcpy(copy, bits->chars, n);
	if (bits->bitPtr && n == bits->charPtr + 1) {
		unsigned char free_bits = (unsigned char) ((1 << (8 - bits->bitPtr)) - 1);
		copy[n - 1] = (unsigned char) ((copy[n - 1] & ~free_bits) | (free_bits >> 1));
	}
	(*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) copy);
	free(copy);
	return n;
}

static void read_frame(JNIEnv *env, jbyteArray in, spx_int16_t *pcm)
{
	jint n = in == NULL ? 0 : (*env)->GetArrayLength(env, in);
	memset(pcm, 0, FRAME_BYTES);
	if (n > 0)
		(*env)->GetByteArrayRegion(env, in, 0, n < FRAME_BYTES ? n : FRAME_BYTES, (jbyte *) pcm);
}

static void load_bits(JNIEnv *env, SpeexBits *bits, jbyteArray in, jint length)
{
	jint max = (*env)->GetArrayLength(env, in);
	jbyte *bytes = (*env)->GetByteArrayElements(env, in, NULL);
	speex_bits_read_from(bits, (char *) bytes, length < max ? length : max);
	(*env)->ReleaseByteArrayElements(env, in, bytes, JNI_ABORT);
}

static jint call_frame(JNIEnv *env, jobject thiz, jbyteArray pcmIn, jbyteArray packetIn, jbyteArray packetOut,
		jbyteArray pcmOut, jint frameIndex, jint playIndex, jbyteArray filter, jboolean echo, jboolean mute)
{
	Codec *c = find(env, thiz);
	spx_int16_t pcm[FRAME_SAMPLES];
	jint written = 0;
	int k;
	if (c == NULL)
		return -1;
	if (mute)
		memset(pcm, 0, FRAME_BYTES);
	else
		read_frame(env, pcmIn, pcm);
	if (echo && filter != NULL && (*env)->GetArrayLength(env, filter) >= FRAME_BYTES)
		(*env)->SetByteArrayRegion(env, filter, 0, FRAME_BYTES, (jbyte *) pcm);
	if (frameIndex % FRAMES_IN_PACKET == 0)
		speex_bits_reset(&c->encBits);
	speex_encode_int(c->enc, pcm, &c->encBits);
	if (frameIndex % FRAMES_IN_PACKET == FRAMES_IN_PACKET - 1)
		written = copy_bits(env, &c->encBits, packetOut);

	if (packetIn != NULL && playIndex == 0 && (*env)->GetArrayLength(env, pcmOut) >= FRAMES_IN_PACKET * FRAME_BYTES) {
		load_bits(env, &c->decBits, packetIn, (*env)->GetArrayLength(env, packetIn));
		for (k = 0; k < FRAMES_IN_PACKET; k++) {
			if (speex_decode_int(c->dec, &c->decBits, pcm) < 0)
				memset(pcm, 0, FRAME_BYTES);
			(*env)->SetByteArrayRegion(env, pcmOut, ((k + 1) % FRAMES_IN_PACKET) * FRAME_BYTES, FRAME_BYTES, (jbyte *) pcm);
		}
	}
	return written;
}

static void start_chunk(JNIEnv *env, jobject thiz, jbyteArray chunk)
{
	Codec *c = find(env, thiz);
	if (c == NULL)
		return;
	speex_bits_reset(&c->encBits);
	c->last = &c->encBits;
}

static void copy_chunk(JNIEnv *env, jobject thiz, jbyteArray chunk)
{
	Codec *c = find(env, thiz);
	if (c != NULL)
		copy_bits(env, &c->encBits, chunk);
}

static void encode_chunk_frame(JNIEnv *env, jobject thiz, jbyteArray pcmIn)
{
	Codec *c = find(env, thiz);
	spx_int16_t pcm[FRAME_SAMPLES];
	if (c == NULL)
		return;
	read_frame(env, pcmIn, pcm);
	speex_encode_int(c->enc, pcm, &c->encBits);
	c->last = &c->encBits;
}

static jint set_decode_buffer(JNIEnv *env, jobject thiz, jbyteArray in, jint length)
{
	Codec *c = find(env, thiz);
	if (c == NULL)
		return -1;
	load_bits(env, &c->decBits, in, length);
	c->last = &c->decBits;
	return 0;
}

static jint decode_chunk_frame(JNIEnv *env, jobject thiz, jbyteArray pcmOut)
{
	Codec *c = find(env, thiz);
	spx_int16_t pcm[FRAME_SAMPLES];
	jint max, result;
	if (c == NULL)
		return -1;
	c->last = &c->decBits;
	result = speex_decode_int(c->dec, &c->decBits, pcm);
	if (result < 0)
		return result;
	max = (*env)->GetArrayLength(env, pcmOut);
	(*env)->SetByteArrayRegion(env, pcmOut, 0, max < FRAME_BYTES ? max : FRAME_BYTES, (jbyte *) pcm);
	return FRAME_BYTES;
}

static jint char_ptr(JNIEnv *env, jobject thiz)
{
	Codec *c = find(env, thiz);
	return c == NULL ? -1 : c->last->charPtr;
}

static jint bit_ptr(JNIEnv *env, jobject thiz)
{
	Codec *c = find(env, thiz);
	return c == NULL ? -1 : c->last->bitPtr;
}

static jstring setting(JNIEnv *env, const char *property, const char *variable)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jobject value = (*env)->CallStaticObjectMethod(env, system, get, (*env)->NewStringUTF(env, property));
	const char *fallback;
	if (value != NULL)
		return (jstring) value;
	fallback = getenv(variable);
	return (*env)->NewStringUTF(env, fallback != NULL ? fallback : "");
}

/* com.peltadex.android.horizoncall.support.Speex */

JNIEXPORT jint JNICALL APP(init)(JNIEnv *env, jobject thiz, jint quality, jint echoTail, jint echoDelay)
{
	return init_codec(env, thiz, quality, JNI_FALSE);
}

JNIEXPORT jint JNICALL APP(destroy)(JNIEnv *env, jobject thiz) { return destroy_codec(env, thiz); }

JNIEXPORT jfloat JNICALL APP(setQuality)(JNIEnv *env, jobject thiz, jint quality) { return set_quality(env, thiz, quality); }

/* No preprocessor in libspeex: every frame counts as speech. */
JNIEXPORT jint JNICALL APP(preprocess)(JNIEnv *env, jobject thiz, jbyteArray pcm) { return 1; }

JNIEXPORT void JNICALL APP(preprocess_1estimate_1update)(JNIEnv *env, jobject thiz, jbyteArray echo) { }

JNIEXPORT jint JNICALL APP(appJNI)(JNIEnv *env, jobject thiz, jbyteArray pcmIn, jbyteArray packetIn, jbyteArray packetOut,
		jbyteArray pcmOut, jint frameIndex, jint playIndex, jbyteArray filter, jboolean echo, jboolean underrun,
		jboolean mute, jboolean preprocessor)
{
	return call_frame(env, thiz, pcmIn, underrun ? NULL : packetIn, packetOut, pcmOut, frameIndex, playIndex, filter, echo, mute);
}

JNIEXPORT jint JNICALL APP(setDecodeBuffer)(JNIEnv *env, jobject thiz, jbyteArray in, jint length) { return set_decode_buffer(env, thiz, in, length); }

JNIEXPORT jint JNICALL APP(decodeChunk)(JNIEnv *env, jobject thiz, jbyteArray out) { return decode_chunk_frame(env, thiz, out); }

JNIEXPORT void JNICALL APP(getChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { copy_chunk(env, thiz, chunk); }

JNIEXPORT void JNICALL APP(startChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { start_chunk(env, thiz, chunk); }

JNIEXPORT void JNICALL APP(finishChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { copy_chunk(env, thiz, chunk); }

JNIEXPORT void JNICALL APP(encodeChunkPacket)(JNIEnv *env, jobject thiz, jbyteArray pcm) { encode_chunk_frame(env, thiz, pcm); }

JNIEXPORT jint JNICALL APP(bitsRemaining)(JNIEnv *env, jobject thiz)
{
	Codec *c = find(env, thiz);
	return c == NULL ? -1 : speex_bits_remaining(c->last);
}

JNIEXPORT void JNICALL APP(releaseDecodeBuffer)(JNIEnv *env, jobject thiz, jbyteArray in) { }

/* Five silent frames as one packet. */
JNIEXPORT jint JNICALL APP(getSilencePacket)(JNIEnv *env, jobject thiz, jbyteArray packetOut, jbyteArray encoded)
{
	Codec *c = find(env, thiz);
	spx_int16_t pcm[FRAME_SAMPLES];
	SpeexBits bits;
	jint n;
	int k;
	if (c == NULL)
		return -1;
	memset(pcm, 0, FRAME_BYTES);
	init_bits(&bits);
	for (k = 0; k < FRAMES_IN_PACKET; k++)
		speex_encode_int(c->enc, pcm, &bits);
	n = copy_bits(env, &bits, packetOut);
	speex_bits_destroy(&bits);
	return n;
}

JNIEXPORT jint JNICALL APP(chunkBitPtr)(JNIEnv *env, jobject thiz) { return bit_ptr(env, thiz); }

JNIEXPORT jint JNICALL APP(chunkCharPtr)(JNIEnv *env, jobject thiz) { return char_ptr(env, thiz); }

/* com.peltadex.android.horizoncalllibrary.support.Speex */

JNIEXPORT jstring JNICALL LIB(getData)(JNIEnv *env, jobject thiz) { return setting(env, "horizon.rest.user", "HORIZON_REST_USER"); }

JNIEXPORT jstring JNICALL LIB(getInfo)(JNIEnv *env, jobject thiz) { return setting(env, "horizon.rest.password", "HORIZON_REST_PASSWORD"); }

JNIEXPORT void JNICALL LIB(releaseDecodeBuffer)(JNIEnv *env, jobject thiz, jbyteArray in) { }

JNIEXPORT jfloat JNICALL LIB(setQuality)(JNIEnv *env, jobject thiz, jint quality) { return set_quality(env, thiz, quality); }

JNIEXPORT jint JNICALL LIB(appJNI)(JNIEnv *env, jobject thiz, jbyteArray pcmIn, jbyteArray packetIn, jbyteArray packetOut,
		jbyteArray pcmOut, jint frameIndex, jint playIndex, jbyteArray filter, jboolean echo, jboolean underrun, jboolean mute)
{
	return call_frame(env, thiz, pcmIn, underrun ? NULL : packetIn, packetOut, pcmOut, frameIndex, playIndex, filter, echo, mute);
}

/* Called through initEncoder with the quality first; the echo settings have no use here. */
JNIEXPORT jint JNICALL LIB(init)(JNIEnv *env, jobject thiz, jint quality, jint echoTail, jint echoDelay, jboolean vbr,
		jboolean planar, jboolean platformSupported)
{
	return init_codec(env, thiz, quality, vbr);
}

JNIEXPORT jint JNICALL LIB(chunkBitPtr)(JNIEnv *env, jobject thiz) { return bit_ptr(env, thiz); }

JNIEXPORT jint JNICALL LIB(chunkCharPtr)(JNIEnv *env, jobject thiz) { return char_ptr(env, thiz); }

JNIEXPORT void JNICALL LIB(startChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { start_chunk(env, thiz, chunk); }

JNIEXPORT void JNICALL LIB(finishChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { copy_chunk(env, thiz, chunk); }

JNIEXPORT void JNICALL LIB(getChunk)(JNIEnv *env, jobject thiz, jbyteArray chunk) { copy_chunk(env, thiz, chunk); }

JNIEXPORT jint JNICALL LIB(decodeChunk)(JNIEnv *env, jobject thiz, jbyteArray out) { return decode_chunk_frame(env, thiz, out); }

JNIEXPORT jint JNICALL LIB(destroy)(JNIEnv *env, jobject thiz) { return destroy_codec(env, thiz); }

JNIEXPORT void JNICALL LIB(encodeChunkPacket)(JNIEnv *env, jobject thiz, jbyteArray pcm) { encode_chunk_frame(env, thiz, pcm); }

JNIEXPORT jint JNICALL LIB(setDecodeBuffer)(JNIEnv *env, jobject thiz, jbyteArray in, jint length) { return set_decode_buffer(env, thiz, in, length); }
