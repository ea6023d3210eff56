package jetbrains.gap.resource.pojo;

public class UncheckedEnum {
    private UncheckedEnum() {
    }

    @SuppressWarnings("unchecked")
    public static Object valueOf(Class clazz, String id) {
        // A null or empty id returns null, where Enum.valueOf would throw.
        if (id == null || id.isEmpty()) return null;

        // An unknown name, or a class that is not an enum, still throws IllegalArgumentException.
        return Enum.valueOf(clazz, id);
    }
}
