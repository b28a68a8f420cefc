package com.facebook.ads.internal.q.c;

import com.facebook.ads.internal.p.a.n;

public class f {

  // HTTP status code of the response
  private int statusCode;

  public f(n response) {
    statusCode = response.b();
  }

  /**
   * Only status 200 counts as success; other 2xx codes do not.
   */
  public boolean a() {
    return this.statusCode == 200;
  }
}
