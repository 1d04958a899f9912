/*
 * Maps the four token type byte codes to an enum and checks that required parameters are present.
 * A failed check throws TokenProcessingException, and the message can name the token type the
 * parameter was required for.
 */
package com.solvolia.ch.drm.tokenGenerator.impl;

import com.solvolia.ch.drm.tokenGenerator.api.TokenProcessingException;

import java.util.Set;

public class TgsUtils
{
    public enum TokenType {
        
        Activation(0x00),
        Linear(0x01),
        VODStreaming(0x02),
        VODDownload(0x03);
        
        private byte value;
        
        private TokenType(int value) {
            this.value = (byte) value;
        }
        
        public byte value() {
            return this.value;
        }
        
        /**
         * This overload sits beside the enum's built-in valueOf(String). It returns null both for
         * null and for a code outside 0 to 3, so callers must check the result.
         */
        public static TokenType valueOf(Byte value)
        {
            if (null == value) {
                return null;
            }
            
            for (TokenType type : values()) {
                if ( value.byteValue() == type.value()) {
                    return type;
                }
            }
            
            return null;
        }
    }
    
    public static void validateRequiredParam(String name, Object value) {
        
        TgsUtils.validateRequiredParam(name, value, null);
    }
    
    /**
     * A value counts as missing when it is null, a String that is blank after trimming, or an
     * empty Set. Other types pass even when empty, such as an empty List.
     */
    public static void validateRequiredParam(String name, Object value, TokenType tokenType) {
        
        boolean valid = true;
        
        if (null == value) {
            valid = false;
        
        } else if (
                value.getClass() == String.class &&
                value.toString().trim().length()  == 0) {
            
            valid = false;
        
        } else if (value instanceof Set) {
            if (((Set<?>) value).size() == 0) {
                valid = false;
            }
        }
        
        if (!valid) {
            String msg = "";
            
            // With Linear the message reads "parameter x is required for tokenType of Linear(=1)
            // !"; without a type the suffix is left out.
            if (null != tokenType) {
                msg = " for tokenType of " + 
                        tokenType.name() + "(=" + tokenType.value()+")";
            }
            
            throw new TokenProcessingException(
                    TokenProcessingException.Reason.InvalidInputParameter,
                    "parameter " + name + " is required" + msg + " !");
        }
    }

}
