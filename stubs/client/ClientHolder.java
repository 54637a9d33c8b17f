// Bare declaration for Media3's MediaSourceEventListener dispatch owner (app.ui.DispatchRunnable default branch, which no job reaches).
package client;

import product.ProductState;

public class ClientHolder {
    public Client client;

    public static class Client {
        public ProductState manager;
    }
}
