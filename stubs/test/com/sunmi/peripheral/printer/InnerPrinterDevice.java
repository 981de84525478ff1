// Stand-in d'un périphérique : le service d'impression SUNMI « inner » et son imprimante. Garde dans
// l'ordre ce qu'on lui envoie : les octets bruts (byte[]), les sauts ("lineWrap n") et les coupes.
package com.sunmi.peripheral.printer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class InnerPrinterDevice extends SunmiPrinterService.Stub {

  // 1 : normale ; 4 plus de papier, 505 pas d'imprimante... Hors 1, les commandes sont refusées.
  public volatile int state = 1;
  public final List<Object> received = new CopyOnWriteArrayList<>();

  @Override
  public int updatePrinterState() {
    return state;
  }

  @Override
  public void sendRAWData(byte[] data, InnerResultCallback callback) {
    run(data.clone(), callback);
  }

  @Override
  public void lineWrap(int n, InnerResultCallback callback) {
    run("lineWrap " + n, callback);
  }

  @Override
  public void cutPaper(InnerResultCallback callback) {
    run("cut", callback);
  }

  private void run(Object command, InnerResultCallback callback) {
    if (state != 1) {
      callback.onRaiseException(state, "printer not ready");
      return;
    }
    received.add(command);
    callback.onRunResult(true);
  }
}
