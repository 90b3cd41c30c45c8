/*
 * Stand-in for com.pocketdigi.utils.FLameUtils, a wrapper around the native LAME mp3 encoder.
 * It hands the encoding on to the pure-Java LAME port de.sciss:jump3r.
 * The input is headerless signed 16-bit big-endian PCM (as written with DataOutputStream.writeShort).
 */
package com.pocketdigi.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class FLameUtils {
	private int numChannels;
	private int sampleRate;
	private int bitRate;

	/**
	 * bitRate in kbit/s
	 */
	public FLameUtils(int numChannels, int sampleRate, int bitRate) {
		this.numChannels = numChannels;
		this.sampleRate = sampleRate;
		this.bitRate = bitRate;
	}

	/**
	 * Encodes the raw file at source into an mp3 at destination; false on any failure.
	 */
	public boolean raw2mp3(String source, String destination) {
		InputStream in = null;
		OutputStream out = null;
		LameEncoder encoder = null;
		try {
			AudioFormat format = new AudioFormat(sampleRate, 16, numChannels, true, true);
			encoder = new LameEncoder(format, bitRate,
					numChannels == 1 ? LameEncoder.CHANNEL_MODE_MONO : LameEncoder.CHANNEL_MODE_JOINT_STEREO,
					LameEncoder.QUALITY_HIGH, false);
			in = new BufferedInputStream(new FileInputStream(source));
			out = new BufferedOutputStream(new FileOutputStream(destination));
			byte[] pcm = new byte[encoder.getPCMBufferSize()];
			byte[] mp3 = new byte[encoder.getMP3BufferSize()];
			int frameSize = 2 * numChannels;
			int len;
			while ((len = fill(in, pcm)) > 0) {
				// 不完整的最后一帧丢弃
				len -= len % frameSize;
				if (len == 0)
					break;
				int n = encoder.encodeBuffer(pcm, 0, len, mp3);
				out.write(mp3, 0, n);
			}
			int n = encoder.encodeFinish(mp3);
			out.write(mp3, 0, n);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (encoder != null)
				encoder.close();
			try {
				if (in != null)
					in.close();
				if (out != null)
					out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 读满缓冲区（文件末尾时可能不满），返回读到的字节数
	private static int fill(InputStream in, byte[] buf) throws IOException {
		int total = 0;
		while (total < buf.length) {
			int n = in.read(buf, total, buf.length - total);
			if (n < 0)
				break;
			total += n;
		}
		return total;
	}
}
