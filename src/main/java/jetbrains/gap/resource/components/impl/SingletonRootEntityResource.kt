/*
 * Declares a root resource over one entity that joins the read and update contracts.
 */
package jetbrains.gap.resource.components.impl

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityGetter
import jetbrains.gap.resource.components.EntityUpdater

interface SingletonRootEntityResource<Type : Entity> : EntityGetter<Type>, EntityUpdater<Type>
