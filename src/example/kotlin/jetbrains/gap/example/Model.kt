/*
 * Holds the example's in-memory domain of users, projects, issues, comments, readmes and settings,
 * plus the Store object that seeds and holds the root lists. Each property is declared through a
 * delegate from the resource metadata package, and that delegate decides how the property is
 * served as a sub-resource: as a plain value, a link, a child entity, a child collection or a
 * read-only view. Visibility comes from isAccessible: ExampleEntity returns true, while Project
 * and Issue hide secret and confidential instances. Each updateFrom copies only the properties it
 * names, through apply, so an update leaves every other property as it was.
 */
package jetbrains.gap.example

import com.fasterxml.jackson.annotation.JsonAnyGetter
import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecurityContext
import jetbrains.gap.resource.SecurityContextProviderEntity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.impl.delegate.CollectionValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.IterableValueResourceFactory
import jetbrains.gap.resource.components.impl.delegate.SingleValueResourceFactory
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.OneWayDelegateImpl
import jetbrains.gap.resource.metadata.ReadOnlyCollectionSubResourceFactory
import jetbrains.gap.resource.metadata.ReadOnlyEntitySubResourceFactory
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.cachingReadOnlyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.editableDelegate
import jetbrains.gap.resource.metadata.integer
import jetbrains.gap.resource.metadata.nullableDelegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required
import jetbrains.gap.resource.metadata.text
import jetbrains.gap.resource.pojo.CustomTypeId

/**
 * Base of every example entity; every instance is accessible unless a subclass overrides
 * isAccessible.
 */
abstract class ExampleEntity : DelegateProvider<ExampleEntity>() {
    override fun isAccessible() = true
}

open class User(id: String = Store.newId(), login: String = "", name: String = "") : ExampleEntity(), SecurityContextProviderEntity {
    override var id = id
    var login: String by string_required { login }
    var name: String by string_required { name }
    /**
     * The manager starts as the user itself, through init(this), and is served as a read-only
     * entity sub-resource; Store sets bob's manager to alice.
     */
    var manager: User by delegate(ReadOnlyEntitySubResourceFactory<User, User>()).init(this)
    /**
     * Starts as an empty list; Store replaces alice's list with one holding bob.
     */
    var reports: Collection<User> by delegate(ReadOnlyCollectionSubResourceFactory<User, User>()).init(mutableListOf())
    // secret projects are hidden here too, unless this user's own context (a member's) may see them
    val projects: Iterable<Project> by readOnlyDelegate { Store.projects }

    /**
     * The context grants access only to a project whose members include this user, and refuses any
     * other target. Alice is a member of the secret p3, so her projects include p3; bob's do not.
     */
    override fun provideContext() = object : SecurityContext {
        override fun canAccess(target: Any?) = target is Project && this@User in target.members
    }

    /**
     * Only id, login and name are taken from an incoming user; manager and reports stay unchanged.
     */
    override fun updateFrom(that: Entity) {
        apply(that, User::id)
        apply(that, User::login)
        apply(that, User::name)
    }
}

/**
 * The secret flag is fixed at construction and only feeds isAccessible.
 */
open class Project(id: String = Store.newId(), name: String = "", private val secret: Boolean = false) : ExampleEntity() {
    override var id = id
    var name: String by string_required { name }
    var description: String? by text()
    /**
     * A nullable link served by LeadFactory, which resolves a posted user against Store.users by
     * id.
     */
    var lead: User? by nullableDelegate(LeadFactory())
    /**
     * Each project starts with its own fresh empty list; MembersFactory serves it as a collection
     * of links to existing users.
     */
    var members: MutableCollection<User> by OneWayDelegateImpl({ _, _, _ -> mutableListOf() }, User::class.java, LinkMetaData(factory = MembersFactory()))
    /**
     * Starts empty, and childSecurityFilter keeps inaccessible children out of what is served; in
     * p1 that is the confidential i4.
     */
    var issues: Collection<Issue> by delegate(IssuesFactory()).init(mutableListOf()).filter(childSecurityFilter())
    /**
     * Null until set; ReadmeFactory serves it as a single child entity.
     */
    var readme: Readme? by nullableDelegate(ReadmeFactory())
    // the visible issues that have votes, most voted first
    val topIssues: Iterable<Issue> by readOnlyDelegate(IterableValueResourceFactory()) { issues.sortedByDescending { it.votes } }
        .filter { _, issue -> issue is Issue && issue.canAccess() && issue.votes > 0 }
    /**
     * Returns this project's own Settings, kept in projectSettings and separate from
     * Store.settings, so a POST to a project's settings changes only that project.
     */
    val settings: Settings by editableDelegate { projectSettings }
    /**
     * Builds a new map on each read: "lead" holds the lead, and "members" maps each member's login
     * to the member, so a path like team/members/bob reaches a user by login. When two members
     * share a login, associateBy keeps the last one.
     */
    val team: Map<String, Any?> by readOnlyDelegate(SingleValueResourceFactory()) { mapOf("lead" to lead, "members" to members.associateBy { it.login }) }
    // taken from the name once, when first read; a later rename keeps it
    val key: String by cachingReadOnlyDelegate { this.name.uppercase() }
    /**
     * Each entry is written as an extra property of the project, in insertion order, and can also
     * be reached by its key as a path, as with /projects/p1/Sponsor.
     */
    @get:JsonAnyGetter
    val customFields = linkedMapOf<String, Entity>()
    private val projectSettings = Settings()

    /**
     * A secret project is hidden, which is why p3 is neither listed nor found.
     */
    override fun isAccessible() = !secret

    /**
     * Only id, name and description are copied; lead, members, issues and readme are not changed
     * by an update.
     */
    override fun updateFrom(that: Entity) {
        apply(that, Project::id)
        apply(that, Project::name)
        apply(that, Project::description)
    }
}

// archived projects are read-only: they can't be updated, replaced or deleted
@CustomTypeId("Archive")
open class ArchivedProject(id: String = Store.newId(), name: String = "") : Project(id, name) {
    override fun canUpdate() = false
}

/**
 * Votes default to 0, and a confidential issue is hidden through isAccessible.
 */
open class Issue(id: String = Store.newId(), summary: String = "", votes: Int = 0, private val confidential: Boolean = false) : ExampleEntity() {
    override var id = id
    var summary: String by string_required { summary }
    var votes: Int by integer { votes }
    /**
     * Read-only view of commentList; only comment() adds to it.
     */
    val comments: Collection<Comment> by readOnlyDelegate(CollectionValueResourceFactory()) { commentList }
    private val commentList = mutableListOf<Comment>()

    /**
     * Appends a comment and returns this issue, so calls chain, as in the Store seed of i1.
     */
    fun comment(id: String, text: String) = apply { commentList += Comment(id, text) }

    override fun isAccessible() = !confidential

    /**
     * Only id, summary and votes are copied; comments are never replaced by an update.
     */
    override fun updateFrom(that: Entity) {
        apply(that, Issue::id)
        apply(that, Issue::summary)
        apply(that, Issue::votes)
    }
}

open class Comment(id: String = Store.newId(), text: String = "") : ExampleEntity() {
    override var id = id
    var text: String by string_required { text }
}

/**
 * Without an explicit id each readme takes a new one from Store.newId, so replacing a readme gives
 * it a different id.
 */
open class Readme(id: String = Store.newId()) : ExampleEntity() {
    override var id = id
    var text: String? by text()

    override fun updateFrom(that: Entity) {
        apply(that, Readme::id)
        apply(that, Readme::text)
    }
}

/**
 * Every instance gets the id "settings" unless given another; theme is null until set, and
 * notifications starts as true.
 */
open class Settings(id: String = "settings") : ExampleEntity() {
    override var id = id
    var theme: String? by string()
    var notifications: Boolean by boolean { true }

    /**
     * Copies theme and notifications but not id, so an updated Settings keeps its id.
     */
    override fun updateFrom(that: Entity) {
        apply(that, Settings::theme)
        apply(that, Settings::notifications)
    }
}

object Store {
    /**
     * Changed only inside newId's synchronized block.
     */
    private var lastId = 0
    // read and changed by the server's threads at once
    val users: MutableList<User> = CopyOnWriteArrayList()
    val projects: MutableList<Project> = CopyOnWriteArrayList()
    /**
     * The single Settings instance served at the settings root.
     */
    val settings = Settings()

    /**
     * Increment and read happen under the lock on Store, so two threads never get the same number;
     * the first call returns "n1", the next "n2".
     */
    fun newId() = synchronized(this) { "n${++lastId}" }

    /**
     * Users are created before projects so the projects can link them. Bob's manager is set to
     * alice; alice and carol keep themselves as manager.
     */
    init {
        val alice = User("u1", "alice", "Alice")
        val bob = User("u2", "bob", "Bob").apply { manager = alice }
        val carol = User("u3", "carol", "Carol")
        alice.reports = mutableListOf(bob)
        users += listOf(alice, bob, carol)
        projects += Project("p1", "Alpha").apply {
            description = "The first project"
            lead = alice
            members.addAll(listOf(alice, bob))
            issues = mutableListOf(
                Issue("i1", "Crash on start", 5).comment("c1", "Seen it too").comment("c2", "Fixed?"),
                Issue("i2", "Slow search", 2),
                Issue("i3", "Typo in docs"),
                Issue("i4", "Security hole", 9, confidential = true))
            readme = Readme("r1").apply { text = "Read me first" }
            // Carol is exposed under the key Sponsor, both as a JSON property of p1 and at
            // /projects/p1/Sponsor.
            customFields["Sponsor"] = carol
        }
        projects += Project("p2", "Beta").apply { lead = bob; members.add(bob) }
        // Gamma is secret, and only alice is a member, so only alice's security context can see
        // it.
        projects += Project("p3", "Gamma", secret = true).apply { lead = alice; members.add(alice) }
        // p4 has no lead, members or issues.
        projects += ArchivedProject("p4", "Legacy")
    }
}
