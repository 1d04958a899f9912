/*
 * Encodes and decodes the tag-length-value descriptor format, where each entry is an int tag, an
 * int value length and the value bytes, all big-endian. The short and int constructors pack a
 * number into the value, and the varargs constructor nests children by serializing them into the
 * parent's value. fromBytes reads a flat run of entries back without rebuilding any nesting.
 * Callers reach deeper levels by passing a descriptor's value to fromBytes again. length and bytes
 * agree on the 8-byte header plus value size, and descriptorsToBytes relies on that to size its
 * buffer exactly.
 */
package com.solvolia.ch.drm.tokenGenerator.impl;

import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 *   <b>DESCRIPTOR</b> = <i>[tag][valueLength][value]</i>
 *   
 * Where: 
 * 
 * :tag: is 4 byte integer containing descriptor type id.
 * :valueLength: is 4 byte integer containing length of value in bytes.  
 * :value: is array of bytes.
 */
public class Descriptor {
    
    /**
     * Children are filled only by the varargs constructor, so descriptors built by fromBytes or
     * the other constructors have no children.
     */
    private List<Descriptor> descriptors = new LinkedList<>();
    private final int tag;
    private final byte[] value;
    
    public Descriptor(int tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }
    
    /**
     * The short is stored as 2 big-endian bytes: tag 5 with value 7 gives value {0,7} and length()
     * 10.
     */
    public Descriptor(int tag, final short value) {
        this(tag, ByteBuffer.allocate(Short.SIZE / Byte.SIZE).putShort(value).array());
    }
    
    public Descriptor(int tag, final int value) {
        this(tag, ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array());
    }
    
    /**
     * The value holds the children's concatenated bytes, so a parent is both a plain descriptor
     * and a container. The child list is a fixed-size view over the passed array.
     */
    public Descriptor(int tag, Descriptor... descriptors) {
        this(tag, Descriptor.descriptorsToBytes(descriptors));
        
        this.descriptors = Arrays.asList(descriptors);
    }
    
    public int tag() {
        return tag;
    }
   
    /**
     * Any entries after the first are parsed and then dropped.
     */
    public static Descriptor singleFromBytes(byte[] bytes) {
        return Descriptor.fromBytes(bytes).get(0);
    }

    public static List<Descriptor> fromBytes(byte[] bytes) {
        // Empty input is rejected here, so the loop below never returns an empty list.
        if (null == bytes || 0 == bytes.length) {
            throw new TokenProcessingException(
                    TokenProcessingException.Reason.InvalidInputParameter,
                    "A given argument 'bytes' cannot be null or empty!");
        }
        
        ByteBuffer buf      = ByteBuffer.wrap(bytes);
        List<Descriptor> descriptors = new LinkedList<>();
        
        // Each entry takes an 8-byte big-endian header plus length bytes. For example, {0,0,0,1,
        // 0,0,0,2, 9,9} gives tag 1 with value {9,9}. Truncated input throws
        // BufferUnderflowException, before the value is allocated, and a negative length throws
        // NegativeArraySizeException.
        while(buf.position() < buf.limit()) {
            int tag         = buf.getInt();
            int length      = buf.getInt();
            if (length > buf.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] value    = new byte[length];
            buf.get(value);
            descriptors.add(new Descriptor(tag, value));
        }
        
        return descriptors;
    }
    
    public static byte[] descriptorsToBytes(Descriptor ...descriptors) {
        // An empty varargs call is rejected, which also means the varargs constructor cannot build
        // a parent without children.
        if (null == descriptors || 0 == descriptors.length) {
            throw new TokenProcessingException(
                    TokenProcessingException.Reason.InvalidInputParameter,
                    "A given argument 'descriptors' cannot be null or empty!");
        }
        
        // The buffer is sized from length() and filled from bytes(), which have the same size. Two
        // children with 2-byte values give 10 + 10 = 20 bytes.
        int descriptorsLength = 0;
        
        for (Descriptor descriptor : descriptors) {
            descriptorsLength += descriptor.length();
        }
        
        final ByteBuffer buf = ByteBuffer.allocate(descriptorsLength);
        
        for (Descriptor descriptor : descriptors) {
            buf.put(descriptor.bytes());
        }
        
        return buf.array();
    }
    
    public List<Descriptor> getDescriptors() {
        // The empty list is returned in place of a null or empty field, so callers can iterate
        // without a check. Calling get(1) on it still fails.
        if (null == this.descriptors || this.descriptors.isEmpty()) {
            return Collections.emptyList();
        }
        
        return this.descriptors;
    }
    
    public int valueLength() {
        if (null == this.value) {
            
            return 0;
        }
        
        return this.value.length;
    }
    
    public byte[] value() {
        return this.value;
    }
    
    /**
     * This is the full encoded size: 4 bytes of tag, 4 of length, then the value. A null value
     * counts as 0.
     */
    public int length () {
        return Integer.SIZE / Byte.SIZE * 2 + this.valueLength();
    }
    
    /**
     * A null value is written as length 0 with no value bytes, so decoding it gives an empty
     * array, not null.
     */
    public byte[] bytes() {
        ByteBuffer buf = ByteBuffer.allocate(
                Integer.SIZE / Byte.SIZE * 2 + this.valueLength()).putInt(
                this.tag).putInt(this.valueLength());
        
        if (null != this.value) {
            buf.put(this.value);
        }  
        
        return buf.array();
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        
        // A descriptor without children prints its value in hex, indented by two tabs. A parent
        // prints its header and then each child on its own line instead of the raw value.
        if(null == this.descriptors || this.descriptors.isEmpty()) {
            builder.append("\t\tDescriptor[ tag=0x")
                    .append(Integer.toHexString(this.tag))
                    .append(", descriptorLength=").append(length())
                    .append(", valueLength=").append(this.valueLength())
                    .append(", value=")
                    .append(
                        (null == this.value) ? "null" : new String(Hex.encodeHex(this.value))
                    )
                    .append(" ]");
        
        } else {
            builder.append("Descriptor[ tag=0x")
                    .append(Integer.toHexString(this.tag))
                    .append(", descriptorLength=").append(length())
                    .append(", valueLength=").append(this.valueLength())
                    .append(", value=");

            for (Descriptor descriptor : this.descriptors) {
                builder.append("\n").append(descriptor.toString());
            }
        }
        
        return builder.toString();
    }
}
