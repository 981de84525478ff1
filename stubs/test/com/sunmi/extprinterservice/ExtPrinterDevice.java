// Stand-in d'un périphérique : le service d'impression SUNMI « ext » et son imprimante. Garde dans
// l'ordre ce qu'on lui envoie : les octets bruts (byte[]) et les coupes ("cut mode distance").
package com.sunmi.extprinterservice;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtPrinterDevice extends ExtPrinterService.Stub {

  // 0 : prête ; tout autre code (1 capot ouvert, 2 plus de papier...) fait refuser les commandes.
  public volatile int status;
  public final List<Object> received = new CopyOnWriteArrayList<>();

  @Override
  public int getPrinterStatus() {
    return status;
  }

  @Override
  public int sendRawData(byte[] data) {
    return run(data.clone());
  }

  @Override
  public int cutPaper(int mode, int distance) {
    return run("cut " + mode + " " + distance);
  }

  private int run(Object command) {
    if (status != 0) {
      return -1;
    }
    received.add(command);
    return 0;
  }
}
