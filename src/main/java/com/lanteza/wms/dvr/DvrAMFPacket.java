/*
 * Wraps an existing AMFPacket and attaches a UTC time to it. Each method overridden here forwards
 * to the wrapped packet, so size, type, source, sequence, timecodes and data live in that packet
 * rather than in this object's inherited state. Only utcTime is held here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {

	private AMFPacket packet;
	private long utcTime;

	/**
	 * The wrapped packet is kept by reference, so changes made through either object are seen
	 * through both.
	 */
	public DvrAMFPacket(AMFPacket amfPacket, long utcTime) {
		this.packet = amfPacket;
		this.utcTime = utcTime;
	}

	@Override
	public AMFPacket clone() {
		// Clones the wrapped packet through its own clone and wraps the copy with the same UTC
		// time, so the result is again a DvrAMFPacket rather than a plain AMFPacket.
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime() {
		return utcTime;
	}

	/**
	 * The UTC time is the one value that can change without touching the wrapped packet.
	 */
	public void setUtcTime(long utcTime) {
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket() {
		return packet;
	}

	@Override
	public int getSize() {
		return packet.getSize();
	}

	@Override
	public void setSize(int size) {
		packet.setSize(size);
	}

	@Override
	public void truncatePacket(int size) {
		packet.truncatePacket(size);
	}

	@Override
	public int getMissing() {
		return packet.getMissing();
	}

	@Override
	public void setDataBuffer(ByteBuffer data) {
		packet.setDataBuffer(data);
	}

	@Override
	public void setDataBuffer(byte[] data) {
		packet.setDataBuffer(data);
	}

	@Override
	public int addData(byte[] data, int offset, int length) {
		return packet.addData(data, offset, length);
	}

	@Override
	public int getType() {
		return packet.getType();
	}

	@Override
	public void setType(int type) {
		packet.setType(type);
	}

	@Override
	public int getSrc() {
		return packet.getSrc();
	}

	@Override
	public void setSrc(int src) {
		packet.setSrc(src);
	}

	@Override
	public long getTimecode() {
		return packet.getTimecode();
	}

	@Override
	public void setTimecodes(long timecode, long absTimecode) {
		packet.setTimecodes(timecode, absTimecode);
	}

	@Override
	public void setTimecode(long timecode) {
		packet.setTimecode(timecode);
	}

	@Override
	public long getAbsTimecode() {
		return packet.getAbsTimecode();
	}

	@Override
	public void setAbsTimecode(long absTimecode) {
		packet.setAbsTimecode(absTimecode);
	}

	@Override
	public long getSeq() {
		return packet.getSeq();
	}

	@Override
	public void setSeq(long seq) {
		packet.setSeq(seq);
	}

	@Override
	public boolean isAudio() {
		return packet.isAudio();
	}

	@Override
	public boolean isVideo() {
		return packet.isVideo();
	}

	@Override
	public ByteBuffer getDataBuffer() {
		return packet.getDataBuffer();
	}

	@Override
	public byte[] getData() {
		return packet.getData();
	}

	@Override
	public int getFirstByte() {
		return packet.getFirstByte();
	}

	@Override
	public int getSecondByte() {
		return packet.getSecondByte();
	}

	@Override
	public int addDataEx(byte[] data, int offset, int length, int limit) {
		return packet.addDataEx(data, offset, length, limit);
	}

	@Override
	public String toString() {
		// Reports the wrapped packet's size, type, src, seq, absolute timecode and timecode, then
		// this wrapper's UTC time, in that argument order.
		return String.format(FileChunk.toString(63 * 29,
																																	 ""),
																	 packet.getSize(), packet.getType(),
				packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}
}
