package unnamed;

import com.google.firebase.encoders.EncodingException;

import java.io.IOException;

/**
 * Writes the enum names. A null subtype or network type omits that key rather than writing a null.
 */
public final class NetworkInfoEncoder implements ValueEncoder {
    @Override
    public void encode(Object obj, Object obj2) throws EncodingException, IOException {
        ConnectionInfo connectionInfo = (ConnectionInfo) obj;
        EncoderContext encoderContext = (EncoderContext) obj2;
        if (connectionInfo.getMobileSubtype() != null) {
            encoderContext.add("mobileSubtype", connectionInfo.getMobileSubtype().name());
        }
        if (connectionInfo.getNetworkType() != null) {
            encoderContext.add("networkType", connectionInfo.getNetworkType().name());
        }
    }
}
