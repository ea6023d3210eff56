/*
 * Provides the example's JAX-RS resources. StoreResource turns one of Store's lists into a root
 * collection that lists, adds and removes entities and hands each element a sub-resource getter
 * driven by its delegates; ProjectsResource and UsersResource build on it, and SettingsResource
 * serves the single Store.settings. The four factories turn Project properties into sub-resources:
 * the lead and members are links resolved by id against Store.users, issues are a child collection
 * and the readme is a single child. ApiErrorMapper turns every exception into a JSON ApiError with
 * an HTTP status.
 */
package jetbrains.gap.example

import com.fasterxml.jackson.databind.JsonMappingException
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.ext.ExceptionMapper
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.DelegateBasedSubResourceGetter
import jetbrains.gap.resource.components.impl.SingletonRootEntityResource
import jetbrains.gap.resource.components.impl.entity.ChildEntity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootSequenceElementResource
import jetbrains.gap.resource.components.impl.link.ChildLink
import jetbrains.gap.resource.components.impl.link.ChildLinkSequenceResource
import jetbrains.gap.resource.error.ApiError
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.gap.resource.pojo.FieldException
import jetbrains.gap.resource.pojo.GAPCustomSerializationTimeout
import kotlin.reflect.KMutableProperty1

// a root collection kept in one of the store's lists
abstract class StoreResource<Type : ExampleEntity>(private val store: MutableList<Type>) : RootEntitySequenceResource<Type> {
    /**
     * asSequence reads the list only when iterated; over a CopyOnWriteArrayList each iteration
     * walks a snapshot taken when it starts.
     */
    override val all get() = store.asSequence()

    /**
     * The entity returned by doCreate is appended to the store list and is also the result.
     */
    override fun doApply(entity: Type) = doCreate(entity).also { store += it }

    /**
     * Removes the first equal element, and does nothing if none is found.
     */
    override fun doDelete(entity: Type) {
        store.remove(entity)
    }

    /**
     * Empty body, so no check is made at this level.
     */
    override fun assertUpdateAccess() {}

    /**
     * Each element resource also looks up sub-paths through the entity's delegates, which is how
     * /projects/p1/issues or /users/u2/manager are reached.
     */
    override fun getElementResource(element: Type): Any =
        object : RootSequenceElementResource<Type>(element, this), DelegateBasedSubResourceGetter<Type> {}
}

@Path("projects")
class ProjectsResource : StoreResource<Project>(Store.projects) {
    override val baseType = Project::class

    /**
     * Inaccessible projects such as p3 are removed first, then names are matched
     * case-insensitively as substrings. A null query keeps every project, and "alp" keeps only
     * Alpha.
     */
    override fun filterAll(query: String?) = applySecurity(all).filter { query == null || it.name.contains(query, ignoreCase = true) }
}

@Path("users")
class UsersResource : StoreResource<User>(Store.users) {
    override val baseType = User::class

    // every user, `count` entries, each read from a slow directory (1 ms) while it is written: a short timeout guards it
    @GET
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)
    @GAPCustomSerializationTimeout(50)
    fun export(@QueryParam("count") count: Int?): List<Entity> = object : AbstractList<Entity>() {
        // The size is 0 when there are no users; otherwise it is count, or 300 when count is
        // absent.
        override val size = if (Store.users.isEmpty()) 0 else count ?: 300

        // The index wraps around the users, so with three users and count=5 the ids come out u1,
        // u2, u3, u1, u2. Each read sleeps at least 1 ms, so the default 300 reads take at least
        // 300 ms in total.
        override fun get(index: Int): Entity = Store.users[index % Store.users.size].also { Thread.sleep(1) }
    }
}

@Path("settings")
class SettingsResource : SingletonRootEntityResource<Settings> {
    override val baseType = Settings::class

    /**
     * Always returns the same Store.settings instance.
     */
    override fun doGet() = Store.settings
}

/**
 * The casts remove nullability so the property fits ChildLink. doFind maps a posted user to the
 * stored one with the same id and gives null for an unknown id, which the tests see as 400 for
 * u99.
 */
class LeadFactory : ResourceFactory<Project, User?> {
    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, User?>, meta: MetaData<Project, User?>): Any =
        object : ChildLink<Project, User>(parent, property as KMutableProperty1<Project, User>, meta as MetaData<Project, User>) {
            override fun doFind(value: User) = Store.users.find { it.id == value.id }
        }
}

/**
 * The posted user is resolved by id against Store.users, as for the lead; the metadata is cast to
 * the read-only Collection type that ChildLinkSequenceResource takes.
 */
class MembersFactory : ResourceFactory<Project, MutableCollection<User>> {
    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, MutableCollection<User>>, meta: MetaData<Project, MutableCollection<User>>): Any =
        object : ChildLinkSequenceResource<Project, User>(parent, property, meta as MetaData<Project, Collection<User>>) {
            override fun doFind(value: User) = Store.users.find { it.id == value.id }
        }
}

class IssuesFactory : ResourceFactory<Project, Collection<Issue>> {
    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, Collection<Issue>>, meta: MetaData<Project, Collection<Issue>>): Any =
        object : ChildEntitySequenceResource<Project, Issue>(parent, property, meta) {
            // The cast holds for every issues value the example creates, because each is a
            // mutableListOf.
            override fun doDelete(entity: Issue) {
                (parent.issues as MutableCollection<Issue>).remove(entity)
            }
        }
}

/**
 * Deleting the child sets the project's readme back to null, so a later read of it is 404.
 */
class ReadmeFactory : ResourceFactory<Project, Readme?> {
    override fun getSubResourceForEntity(parent: Project, property: KMutableProperty1<Project, Readme?>, meta: MetaData<Project, Readme?>): Any =
        object : ChildEntity<Project, Readme>(parent, property as KMutableProperty1<Project, Readme>, meta as MetaData<Project, Readme>) {
            override fun doDelete(entity: Readme) {
                parent.readme = null
            }
        }
}

// every error becomes an ApiError body; a FieldException names its field
class ApiErrorMapper : ExceptionMapper<Exception> {
    /**
     * A WebApplicationException keeps its own status, a FieldException or IllegalArgumentException
     * becomes 400, and anything else becomes 500 with its stack trace printed.
     */
    override fun toResponse(thrown: Exception): Response {
        // a check that fires while a list is written reaches here wrapped by Jackson
        val e = (thrown as? JsonMappingException)?.cause as? WebApplicationException ?: thrown
        val status = when (e) {
            is WebApplicationException -> e.response.status
            is FieldException, is IllegalArgumentException -> 400
            else -> 500.also { e.printStackTrace() }
        }
        // A FieldException keeps its own error and description and names its field. Any other
        // exception gets its status's reason phrase, such as "Bad Request" for 400, or "Error"
        // when fromStatusCode knows no such status, together with its message or, without one, its
        // toString.
        val error = if (e is FieldException) ApiError(e.error, e.description, error_field = e.field)
            else ApiError(Response.Status.fromStatusCode(status)?.reasonPhrase ?: "Error", e.message ?: e.toString())
        return Response.status(status).entity(error).type(MediaType.APPLICATION_JSON).build()
    }
}
