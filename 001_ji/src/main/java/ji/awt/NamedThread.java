package ji.awt;

/** A thread carrying the name of the component it works for. */
public class NamedThread extends Thread {

    public NamedThread(String name, Runnable target) {
        super(target, name == null ? "NamedThread" : name);
    }
}
