/*
 * Passes FXGL shop sale and purchase events to two optional Aussom callbacks through one shared
 * dispatch method, which wraps the traded item as an AussomJavaObject.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.trade.ShopListener;
import com.almasb.fxgl.trade.TradeItem;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

/**
 * Typed on Object so it can listen to shops of any item type.
 */
public class AussomShopListener implements ShopListener<Object> {

    private final Environment env;
    private AussomCallback onSold;
    private AussomCallback onBought;

    public AussomShopListener(Environment env) {
        this.env = env;
    }

    public void setOnSold(AussomCallback cb)   { this.onSold = cb; }
    public void setOnBought(AussomCallback cb) { this.onBought = cb; }

    @Override
    public void onSold(TradeItem<Object> item) {
        dispatch(onSold, item);
    }

    @Override
    public void onBought(TradeItem<Object> item) {
        dispatch(onBought, item);
    }

    private void dispatch(AussomCallback cb, TradeItem<Object> item) {
        // An unset callback means the event is ignored.
        if (cb == null) return;
        AussomList args = new AussomList();
        args.add(wrap(item));
        cb.call(env, args);
    }

    private AussomObject wrap(Object o) {
        Engine eng = env.getEngine();
        try {
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            // A null item still gets a wrapper, named "null", so the callback always receives one
            // argument.
            ajo.setName(o == null ? "null" : o.getClass().getName());
            return ao;
        } catch (aussomException e) {
            // A checked engine exception is rethrown unchecked because the listener methods cannot
            // declare it.
            throw new RuntimeException(e);
        }
    }
}
