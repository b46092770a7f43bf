package platform;

import com.ralnevan.android.ServerConfig;

/**
 * The SDK server's addresses, with the address that takes purchase receipts.
 */
public class PaymentServerConfig extends ServerConfig {
    public final String iabReceiptUrl;

    public PaymentServerConfig(String baseUrl) {
        super(baseUrl);
        this.iabReceiptUrl = this.baseUrl + "/iab/receipt";
    }
}
