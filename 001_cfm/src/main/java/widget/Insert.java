package widget;

public interface Insert<U>{
    public String getName();
    //Each implementation chooses its own portal type
    public U getPortal();
}
