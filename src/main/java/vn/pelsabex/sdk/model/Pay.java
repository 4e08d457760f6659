package vn.pelsabex.sdk.model;

/**
 * One Google Play purchase request: the product and the game's player and server it is for.
 */
public class Pay {

    String productId;
    String player_id;
    String server_id;
    String transaction_id;

    public Pay(String productId, String player_id, String server_id, String transaction_id) {
        this.productId = productId;
        this.player_id = player_id;
        this.server_id = server_id;
        this.transaction_id = transaction_id;
    }

    public String getProductId() {
        return productId;
    }

    public String getPlayer_id() {
        return player_id;
    }

    public String getServer_id() {
        return server_id;
    }
}
