/*
 * Holds the relative path of the NDS properties file and byte codes 1 to 3 for three token types.
 */
package com.callevo.tgs.utils;

public class CommonConstants
{
    
    public static final String NDS_CONFIG_PROPERTIES_FILE_PATH = "test/resources/nds_config.properties" ;
    public static final Byte Linear_Authorization_Token_TYPE = ((byte) 1);
    public static final Byte VOD_Streaming_Token_TYPE = ((byte) 2);
    public static final Byte VOD_Download_Token_TYPE = ((byte) 3);

}
