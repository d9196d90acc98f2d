/*
 * Routes each FXGL dialog-factory request to an Aussom callback held in a field for that overload,
 * so script code builds the dialog panes. Every override follows the same path: it checks its
 * field, packs the Java arguments into an AussomList (strings as AussomString, everything else
 * through wrap), calls the callback in the stored environment, and then passes the result to
 * resultPane. The environment given to the constructor is shared by all calls and is also what
 * wrap uses to reach the engine. The setters can replace a callback at any time, and the next
 * request uses the current value.
 */
package com.jalsalix.aussom.stdlib.fxgl;

import com.almasb.fxgl.ui.DialogFactoryService;
import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomList;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussom.stdlib.AussomJavaObject;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.layout.Pane;

/**
 * Aussom bridge for {@link DialogFactoryService}. Any listener property left
 * null at call time causes the matching factory method to return null.
 * The callback's result is used as the dialog pane when it wraps a Java
 * {@link Pane}; otherwise null is returned.
 *
 * <p>FXGL parameter types are mapped as follows:
 * <ul>
 *   <li>{@code Consumer<T>}  -&gt; passed as an {@link AussomObject} wrapping
 *       the Java {@link Consumer}.
 *   <li>{@code Predicate<T>} -&gt; wrapped Java Predicate.
 *   <li>{@code Runnable}     -&gt; wrapped Java Runnable.
 *   <li>{@code List<T>} and {@code T...} -&gt; passed as {@link AussomList}s
 *       of wrapped elements.
 *   <li>{@code Throwable}    -&gt; wrapped Java object.
 *   <li>{@code ReadOnlyDoubleProperty} -&gt; wrapped Java object.
 * </ul>
 */
public class AussomDialogFactoryService extends DialogFactoryService {
    /**
     * Environment passed to every callback call and used by wrap to create AussomJavaObject
     * wrappers; it is set once in the constructor.
     */
    private final Environment env;

    /**
     * There is one field per FXGL overload, because overloads with the same name take different
     * argument lists; the trailing notes give the order in which the callback receives its
     * arguments.
     */
    private AussomCallback onMessageDialog;                                 // (String)
    private AussomCallback onMessageDialogCb;                               // (String, Runnable)
    private AussomCallback onConfirmationDialog;                            // (String, Consumer<Boolean>)
    private AussomCallback onChoiceDialogVarargs;                           // (String, Consumer<T>, first, AussomList)
    private AussomCallback onChoiceDialogList;                              // (String, AussomList, Consumer<T>)
    private AussomCallback onInputDialog;                                   // (String, Consumer<String>)
    private AussomCallback onInputDialogFiltered;                           // (String, Predicate<String>, Consumer<String>)
    /**
     * Receives the same three arguments as onInputDialogFiltered but is only consulted by
     * inputDialogWithCancel.
     */
    private AussomCallback onInputDialogWithCancel;                          // (String, Predicate<String>, Consumer<String>)
    private AussomCallback onErrorDialogThrowable;                          // (Throwable)
    private AussomCallback onErrorDialogThrowableCb;                        // (Throwable, Runnable)
    private AussomCallback onErrorDialogMessage;                            // (String)
    private AussomCallback onErrorDialogMessageCb;                          // (String, Runnable)
    private AussomCallback onProgressDialog;                                // (String, ReadOnlyDoubleProperty, Runnable)
    private AussomCallback onProgressDialogIndeterminate;                    // (String, Runnable)
    private AussomCallback onCustomDialog;                                  // (String, Node, Runnable, AussomList)

    public AussomDialogFactoryService(Environment env) {
        this.env = env;
    }

    /**
     * Each setter simply replaces its field; passing null makes that overload return null again
     * without calling script code.
     */
    public void setOnMessageDialog(AussomCallback cb) { this.onMessageDialog = cb; }
    public void setOnMessageDialogCb(AussomCallback cb) { this.onMessageDialogCb = cb; }
    public void setOnConfirmationDialog(AussomCallback cb) { this.onConfirmationDialog = cb; }
    public void setOnChoiceDialogVarargs(AussomCallback cb) { this.onChoiceDialogVarargs = cb; }
    public void setOnChoiceDialogList(AussomCallback cb) { this.onChoiceDialogList = cb; }
    public void setOnInputDialog(AussomCallback cb) { this.onInputDialog = cb; }
    public void setOnInputDialogFiltered(AussomCallback cb) { this.onInputDialogFiltered = cb; }
    public void setOnInputDialogWithCancel(AussomCallback cb) { this.onInputDialogWithCancel = cb; }
    public void setOnErrorDialogThrowable(AussomCallback cb) { this.onErrorDialogThrowable = cb; }
    public void setOnErrorDialogThrowableCb(AussomCallback cb) { this.onErrorDialogThrowableCb = cb; }
    public void setOnErrorDialogMessage(AussomCallback cb) { this.onErrorDialogMessage = cb; }
    public void setOnErrorDialogMessageCb(AussomCallback cb) { this.onErrorDialogMessageCb = cb; }
    public void setOnProgressDialog(AussomCallback cb) { this.onProgressDialog = cb; }
    public void setOnProgressDialogIndeterminate(AussomCallback cb) { this.onProgressDialogIndeterminate = cb; }
    public void setOnCustomDialog(AussomCallback cb) { this.onCustomDialog = cb; }

    @Override
    public Pane messageDialog(String message) {
        // The null check comes before any wrapping, so an unset callback costs no engine
        // allocation.
        if (onMessageDialog == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        // Whatever the callback returns is filtered by resultPane; returning a string or a number,
        // for example, yields null rather than an error.
        return resultPane(onMessageDialog.call(env, args));
    }

    @Override
    public Pane messageDialog(String message, Runnable callback) {
        if (onMessageDialogCb == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        // wrap returns null for a null Runnable, so the callback may see a null second argument.
        args.add(wrap(callback));
        return resultPane(onMessageDialogCb.call(env, args));
    }

    @Override
    public Pane confirmationDialog(String message, Consumer<Boolean> callback) {
        if (onConfirmationDialog == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(callback));
        return resultPane(onConfirmationDialog.call(env, args));
    }

    @Override
    public <T> Pane choiceDialog(String message, Consumer<T> resultCallback, T firstOption, T... options) {
        if (onChoiceDialogVarargs == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(resultCallback));
        args.add(wrap(firstOption));
        AussomList opts = new AussomList();
        // A null varargs array gives an empty list, so the fourth argument is always a list; null
        // elements become null entries because wrap returns null for them.
        if (options != null) for (T o : options) opts.add(wrap(o));
        args.add(opts);
        return resultPane(onChoiceDialogVarargs.call(env, args));
    }

    @Override
    public <T> Pane choiceDialog(String message, List<T> options, Consumer<T> resultCallback) {
        if (onChoiceDialogList == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        AussomList opts = new AussomList();
        // Options are wrapped in list order; a null list yields an empty AussomList.
        if (options != null) for (T o : options) opts.add(wrap(o));
        args.add(opts);
        args.add(wrap(resultCallback));
        return resultPane(onChoiceDialogList.call(env, args));
    }

    @Override
    public Pane inputDialog(String message, Consumer<String> callback) {
        if (onInputDialog == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(callback));
        return resultPane(onInputDialog.call(env, args));
    }

    @Override
    public Pane inputDialog(String message, Predicate<String> filter, Consumer<String> callback) {
        if (onInputDialogFiltered == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(filter));
        args.add(wrap(callback));
        return resultPane(onInputDialogFiltered.call(env, args));
    }

    @Override
    public Pane inputDialogWithCancel(String message, Predicate<String> filter, Consumer<String> callback) {
        if (onInputDialogWithCancel == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(filter));
        args.add(wrap(callback));
        return resultPane(onInputDialogWithCancel.call(env, args));
    }

    @Override
    public Pane errorDialog(Throwable error) {
        if (onErrorDialogThrowable == null) return null;
        AussomList args = new AussomList();
        // The Throwable is wrapped as a Java object, not reduced to its message, so script code
        // can reach the object itself.
        args.add(wrap(error));
        return resultPane(onErrorDialogThrowable.call(env, args));
    }

    @Override
    public Pane errorDialog(Throwable error, Runnable callback) {
        if (onErrorDialogThrowableCb == null) return null;
        AussomList args = new AussomList();
        args.add(wrap(error));
        args.add(wrap(callback));
        return resultPane(onErrorDialogThrowableCb.call(env, args));
    }

    @Override
    public Pane errorDialog(String errorMessage) {
        if (onErrorDialogMessage == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(errorMessage));
        return resultPane(onErrorDialogMessage.call(env, args));
    }

    @Override
    public Pane errorDialog(String errorMessage, Runnable callback) {
        if (onErrorDialogMessageCb == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(errorMessage));
        args.add(wrap(callback));
        return resultPane(onErrorDialogMessageCb.call(env, args));
    }

    @Override
    public Pane progressDialog(String message, ReadOnlyDoubleProperty observable, Runnable callback) {
        if (onProgressDialog == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        // The progress property is wrapped as it is, so the script receives the live property
        // object.
        args.add(wrap(observable));
        args.add(wrap(callback));
        return resultPane(onProgressDialog.call(env, args));
    }

    @Override
    public Pane progressDialogIndeterminate(String message, Runnable callback) {
        if (onProgressDialogIndeterminate == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(callback));
        return resultPane(onProgressDialogIndeterminate.call(env, args));
    }

    @Override
    public Pane customDialog(String message, Node content, Runnable callback, Button... buttons) {
        if (onCustomDialog == null) return null;
        AussomList args = new AussomList();
        args.add(new AussomString(message));
        args.add(wrap(content));
        args.add(wrap(callback));
        AussomList btns = new AussomList();
        if (buttons != null) for (Button b : buttons) btns.add(wrap(b));
        args.add(btns);
        return resultPane(onCustomDialog.call(env, args));
    }

    /**
     * Turns a callback result into a Pane by looking only at the result's own extern object. It
     * does not look inside an "obj" member, so a script object that holds its pane that way yields
     * null here.
     */
    private Pane resultPane(AussomType ret) {
        // A missing or Aussom-null result yields no dialog, which is returned to FXGL as null.
        if (ret == null || ret.isNull()) return null;
        if (ret instanceof AussomObject) {
            Object backing = ((AussomObject) ret).getExternObject();
            if (backing instanceof AussomJavaObject) {
                Object obj = ((AussomJavaObject) backing).getObj();
                // A wrapped Java object that is not a Pane, such as a bare Node, also falls
                // through to null.
                if (obj instanceof Pane) return (Pane) obj;
            }
        }
        return null;
    }

    /**
     * Boxes any Java value in a new AussomJavaObject instance created by the engine, so script
     * code can reach it; a fresh wrapper is made on every call.
     */
    private AussomObject wrap(final Object o) {
        if (o == null) return null;
        Engine eng = env.getEngine();
        try {
            AussomObject ao = eng.instantiateObject("AussomJavaObject");
            AussomJavaObject ajo = (AussomJavaObject) ao.getExternObject();
            ajo.setObj(o);
            // The recorded name is the runtime class of the value, not the declared parameter
            // type, so a Consumer argument is named after its implementing class.
            ajo.setName(o.getClass().getName());
            return ao;
        } catch (aussomException ex) {
            // Instantiation failure is rethrown unchecked because the overridden FXGL methods
            // cannot declare aussomException; it propagates out of the dialog request.
            throw new RuntimeException(ex);
        }
    }
}
