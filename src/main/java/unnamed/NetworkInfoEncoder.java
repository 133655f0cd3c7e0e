/*
 * A Firebase ObjectEncoder that writes a NetworkConnectionInfo as its mobile subtype and network
 * type, each as its enum constant name.
 */
package unnamed;

import com.google.android.datatransport.cct.internal.NetworkConnectionInfo;
import com.google.firebase.encoders.EncodingException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import java.io.IOException;

public final class NetworkInfoEncoder implements ObjectEncoder<NetworkConnectionInfo> {
    @Override
    public void encode(NetworkConnectionInfo connectionInfo, ObjectEncoderContext encoderContext) throws EncodingException, IOException {
        // A null property is left out instead of being written; if both are null, no properties
        // are added.
        if (connectionInfo.getMobileSubtype() != null) {
            encoderContext.add("mobileSubtype", connectionInfo.getMobileSubtype().name());
        }
        if (connectionInfo.getNetworkType() != null) {
            encoderContext.add("networkType", connectionInfo.getNetworkType().name());
        }
    }
}
