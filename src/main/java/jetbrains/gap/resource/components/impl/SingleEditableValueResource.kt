/*
 * Combines reading and updating one fixed entity with removal and replacement of that entity;
 * subclasses supply the remaining members.
 */
package jetbrains.gap.resource.components.impl

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer

@Produces(MediaType.APPLICATION_JSON)
abstract class SingleEditableValueResource<Type : Entity>(value: Type) : SingleValueResource<Type>(value), EntityRemover<Type>, EntityReplacer<Type>
