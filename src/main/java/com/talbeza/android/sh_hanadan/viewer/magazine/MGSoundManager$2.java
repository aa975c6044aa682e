package com.talbeza.android.sh_hanadan.viewer.magazine;

import java.util.concurrent.ThreadFactory;

public class MGSoundManager$2 implements ThreadFactory {
   public MGSoundManager$2(MGSoundManager manager) {
   }

   @Override
   public Thread newThread(Runnable runnable) {
      Thread thread = new Thread(runnable);
      // Threads made here run at priority 1, the lowest.
      thread.setPriority(1);
      return thread;
   }
}
