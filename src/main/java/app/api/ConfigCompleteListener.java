package app.api;

public final class ConfigCompleteListener<TResult> implements d.h.b.c.m.c<Void> {
    public final d.h.c.t.f configLoader;

    @Override
    public final void a(d.h.b.c.m.h<Void> it) {
        // on success, wait for both config tasks and hand them on to d.h.c.t.c
        if (it.n()) {
            d.h.c.t.f loader = configLoader;
            d.h.b.c.m.h<d.h.c.t.p.f> activatedAppConfigResult = loader.d_5.b();
            d.h.b.c.m.h<d.h.c.t.p.f> activatedDefaultConfigResult = loader.e.b();
            // The same two task objects go to the combined wait and to d.h.c.t.c, so the
            // continuation gets exactly the tasks that were waited on.
            d.h.b.c.a.n.a.M(activatedAppConfigResult, activatedDefaultConfigResult).h(loader.c_3, new
                    d.h.c.t.c(loader, activatedAppConfigResult, activatedDefaultConfigResult));
        }
    }

    public ConfigCompleteListener(d.h.c.t.f configLoader) {
        this.configLoader = configLoader;
    }
}
