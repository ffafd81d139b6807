package app.update;

public abstract class ParcelBase {
}
