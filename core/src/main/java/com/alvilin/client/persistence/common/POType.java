/*
 * Defines a fixed set of twenty persistent object types as singletons, each registering itself by
 * name when constructed, so forName and deserialization map a name back to the one instance. IDs
 * hold these instances and compare them by identity, which is why cast checks an id's type with !=
 * rather than by name. Nine of the types extend WithUUID, the kind that ReferenceHelper lists from
 * a snapshot's version summaries.
 */
package com.alvilin.client.persistence.common;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The types of persistent objects. Each type is a nested class and a static field of the same name, so
 * POType.Snapshot names the type in ID&lt;POType.Snapshot&gt; and the token in POType.Snapshot.cast(id).
 * The types of a snapshot's contents extend WithUUID.
 */
public abstract class POType<T extends POType<T>> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Declared before the singleton fields further down because static fields initialize in text
     * order; placed after them, the constructors would run while byName is still null.
     */
    private static final Map<String, POType<?>> byName = new ConcurrentHashMap<String, POType<?>>();

    private final String name;

    protected POType(String name) {
        this.name = name;
        // Registration happens while the class initializes its static fields; the twenty names
        // declared here are all distinct, so none replaces another.
        byName.put(name, this);
    }

    public static POType<?> forName(String name) {
        // Calling this static method initializes the class first, so the registry already holds
        // the twenty types; any other name, such as "Bpd", throws IllegalArgumentException.
        POType<?> type = byName.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown object type " + name);
        }
        return type;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public ID<T> cast(ID<?> id) {
        // A null id passes through unchecked; for example, POType.BPD.cast of an id of type UCA
        // throws ClassCastException.
        if (id != null && id.getType() != this) {
            throw new ClassCastException(id + " is not an id of type " + name);
        }
        return (ID<T>) id;
    }

    @SuppressWarnings("unchecked")
    public Reference<T> cast(Reference<?> ref) {
        // Only the target id's type is checked, not the dependency path, and a null reference
        // comes back as null.
        if (ref != null) {
            cast(Reference.getTargetId(ref));
        }
        return (Reference<T>) ref;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Replaces a deserialized copy with the registered instance, so identity comparisons in
     * ID.equals and cast keep working.
     */
    protected Object readResolve() {
        return forName(name);
    }

    public abstract static class WithUUID<T extends WithUUID<T>> extends POType<T> {
        private static final long serialVersionUID = 1L;

        protected WithUUID(String name) {
            super(name);
        }
    }

    public static final class BPD extends WithUUID<BPD> {
        private BPD() { super("BPD"); }
    }
    public static final class BPDInstance extends POType<BPDInstance> {
        private BPDInstance() { super("BPDInstance"); }
    }
    public static final class BpdEvent extends POType<BpdEvent> {
        private BpdEvent() { super("BpdEvent"); }
    }
    public static final class Branch extends POType<Branch> {
        private Branch() { super("Branch"); }
    }
    public static final class ExternalActivity extends WithUUID<ExternalActivity> {
        private ExternalActivity() { super("ExternalActivity"); }
    }
    public static final class InfoPathForm extends WithUUID<InfoPathForm> {
        private InfoPathForm() { super("InfoPathForm"); }
    }
    public static final class ManagedAsset extends WithUUID<ManagedAsset> {
        private ManagedAsset() { super("ManagedAsset"); }
    }
    public static final class Metric extends WithUUID<Metric> {
        private Metric() { super("Metric"); }
    }
    public static final class Participant extends WithUUID<Participant> {
        private Participant() { super("Participant"); }
    }
    public static final class Priority extends POType<Priority> {
        private Priority() { super("Priority"); }
    }
    public static final class ProcessParameter extends POType<ProcessParameter> {
        private ProcessParameter() { super("ProcessParameter"); }
    }
    public static final class Project extends POType<Project> {
        private Project() { super("Project"); }
    }
    public static final class ProjectDependency extends POType<ProjectDependency> {
        private ProjectDependency() { super("ProjectDependency"); }
    }
    public static final class SLA extends WithUUID<SLA> {
        private SLA() { super("SLA"); }
    }
    public static final class Snapshot extends POType<Snapshot> {
        private Snapshot() { super("Snapshot"); }
    }
    public static final class TWProcess extends WithUUID<TWProcess> {
        private TWProcess() { super("TWProcess"); }
    }
    public static final class Task extends POType<Task> {
        private Task() { super("Task"); }
    }
    public static final class UCA extends WithUUID<UCA> {
        private UCA() { super("UCA"); }
    }
    public static final class User extends POType<User> {
        private User() { super("User"); }
    }
    public static final class UserGroup extends POType<UserGroup> {
        private UserGroup() { super("UserGroup"); }
    }

    /**
     * These field names shadow the nested class names in expressions, so POType.BPD in code means
     * this instance, while in a type argument it means the class.
     */
    public static final BPD BPD = new BPD();
    public static final BPDInstance BPDInstance = new BPDInstance();
    public static final BpdEvent BpdEvent = new BpdEvent();
    public static final Branch Branch = new Branch();
    public static final ExternalActivity ExternalActivity = new ExternalActivity();
    public static final InfoPathForm InfoPathForm = new InfoPathForm();
    public static final ManagedAsset ManagedAsset = new ManagedAsset();
    public static final Metric Metric = new Metric();
    public static final Participant Participant = new Participant();
    public static final Priority Priority = new Priority();
    public static final ProcessParameter ProcessParameter = new ProcessParameter();
    public static final Project Project = new Project();
    public static final ProjectDependency ProjectDependency = new ProjectDependency();
    public static final SLA SLA = new SLA();
    public static final Snapshot Snapshot = new Snapshot();
    public static final TWProcess TWProcess = new TWProcess();
    public static final Task Task = new Task();
    public static final UCA UCA = new UCA();
    public static final User User = new User();
    public static final UserGroup UserGroup = new UserGroup();
}
