package com.google.common.util.concurrent;

import com.google.common.base.Preconditions;
import com.google.common.collect.Queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;

final class x_2 {
    private static final Logger b = Logger.getLogger(x_2.class.getName());
    // One b_2 per registered listener.
    private final List a = Collections.synchronizedList(new ArrayList());

    // Delivers the queued events of one listener on its executor, one after another.
    private static final class b_2 implements Runnable {
        // True while a run() is scheduled or in progress.
        boolean g;
        final Executor c;
        final Object b;
        // Pending events and their labels, kept in step.
        final Queue d = Queues.newArrayDeque();
        final Queue f = Queues.newArrayDeque();

        b_2(Object obj, Executor executor) {
            this.b = Preconditions.checkNotNull(obj);
            this.c = Preconditions.checkNotNull(executor);
        }

        synchronized void a(a_2 event, Object obj) {
            this.d.add(event);
            this.f.add(obj);
        }

        void b() {
            boolean shouldExecute;
            synchronized (this) {
                if (this.g) {
                    shouldExecute = false;
                } else {
                    shouldExecute = true;
                    this.g = true;
                }
            }
            if (shouldExecute) {
                try {
                    this.c.execute(this);
                } catch (RuntimeException e) {
                    synchronized (this) {
                        this.g = false;
                    }
                    x_2.b.log(Level.SEVERE, new StringBuilder(String.valueOf(this.b).length() + 42 + String.valueOf(this.c).length()).append("Exception while running callbacks for ").append(this.b).append(" on ").append(this.c).toString(), e);
                    throw e;
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                boolean stillRunning = true;
                try {
                    a_2 event;
                    Object label;
                    synchronized (this) {
                        stillRunning = true;
                        Preconditions.checkState(this.g);
                        event = (a_2) this.d.poll();
                        label = this.f.poll();
                        if (event == null) {
                            this.g = false;
                            stillRunning = false;
                            return;
                        }
                    }
                    try {
                        event.a(this.b);
                    } catch (RuntimeException e) {
                        x_2.b.log(Level.SEVERE, new StringBuilder(String.valueOf(this.b).length() + 37 + String.valueOf(label).length()).append("Exception while executing callback: ").append(this.b).append(" ").append(label).toString(), e);
                    }
                } catch (Throwable t) {
                    if (stillRunning) {
                        synchronized (this) {
                            this.g = false;
                        }
                    }
                    throw t;
                }
            }
        }
    }

    interface a_2 {
        void a(Object obj);
    }

    x_2() {
    }

    private void e(a_2 event, Object obj) {
        Preconditions.checkNotNull(event, "event");
        Preconditions.checkNotNull(obj, "label");
        synchronized (this.a) {
            Iterator it = this.a.iterator();
            while (it.hasNext()) {
                ((b_2) it.next()).a(event, obj);
            }
        }
    }

    public void b(Object obj, Executor executor) {
        Preconditions.checkNotNull(obj, "listener");
        Preconditions.checkNotNull(executor, "executor");
        this.a.add(new b_2(obj, executor));
    }

    public void c() {
        for (int i = 0; i < this.a.size(); i++) {
            ((b_2) this.a.get(i)).b();
        }
    }

    public void d(a_2 event) {
        e(event, event);
    }
}
