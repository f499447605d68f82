/*
 * Turns touches into presses and releases on the slots of registered skeleton actors. touchDown
 * reports the first hit slot's label to onPress and marks every hit slot as down, red and pending;
 * touchDragged updates down as the pointer leaves or re-enters a slot. touchUp reports one
 * release, then recolours the pending slots, updates check-button selection and empties the list.
 * A touch that hits nothing reports an empty label, and key, mouse-move and scroll events are
 * never consumed.
 */
package net.brateto.skeletonui;

import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Slot;

import java.util.List;

public abstract class SlotTouchProcessor implements InputProcessor {
	public abstract boolean onPress(String label);
	public abstract boolean onRelease(String label);

	/**
	 * Actors are searched in insertion order, so an earlier actor gets the single onPress and the
	 * first chance at onRelease.
	 */
	private Array<SkeletonActor> skeletonActors = new Array<SkeletonActor>(4);
	@SuppressWarnings("unused")
	private boolean dirty = false;
	private Array<Slot> pressedSlots = new Array<Slot>(4);
	private Color pressedColor = Color.RED.cpy();
	private Color selectedColor = Color.GREEN.cpy();

	public final void addSkeletonActor(SkeletonActor skeletonActor) {
		skeletonActors.add(skeletonActor);
	}

	public final void reset() {
		skeletonActors.clear();
		pressedSlots.clear();
	}

	public final Array<SkeletonActor> getSkeletonActors() {
		return skeletonActors;
	}

	@Override
	public boolean keyDown(int keycode) {
		return false;
	}

	@Override
	public boolean keyUp(int keycode) {
		return false;
	}

	@Override
	public boolean keyTyped(char character) {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		boolean consumed = false;
		boolean hit = false;
		for (int i = 0, n = skeletonActors.size; i < n; i++) {
			Slot slot = skeletonActors.get(i).findButtonAt(screenX, screenY);
			if (slot != null) {
				if (!consumed) {
					onPress(slot.getSlotActor().label);
				}
				slot.down = true;
				slot.getColor().set(pressedColor);
				pressedSlots.add(slot);
				consumed = true;
				hit = true;
			}
		}
		if (!hit) {
			onPress("");
		}
		// This is true only when a slot was hit, so a miss leaves the touch to other input
		// processors.
		return consumed;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		boolean consumed = false;
		boolean hit = false;

		for (int i = 0, n = skeletonActors.size; i < n; i++) {
			Slot slot = skeletonActors.get(i).findButtonAt(screenX, screenY);
			if (slot != null) {
				// An unselected check button skips onRelease here and is selected below instead; a
				// selected one reports its release and is deselected below.
				boolean releasable = true;
				if ((slot.getSlotActor().type == ActorType.CHECKBUTTON)
						&& (!slot.selected)) {
					releasable = false;
				}
				// Only slots still down can report a release; touchDragged clears down when the
				// pointer leaves a slot.
				if (slot.down) {
					if (releasable) {
						consumed = (consumed) || (onRelease(slot.getSlotActor().label));
					}
				}
				hit = true;
			}
			// Once a handler returns true, later actors are not even hit-tested.
			if (consumed) {
				break;
			}
		}

		if (!hit) {
			onRelease("");
		}

		Slot lastSelected = null;
		boolean isChanged = false;
		// Pressing a selected check button deselects it, and a plain button gets its setup colour
		// back. Every pressed slot has down cleared before the list is emptied.
		for (int i = 0, n = pressedSlots.size; i < n; i++) {
			Slot slot = pressedSlots.get(i);
			if (slot != null) {
				if (slot.getSlotActor().type == ActorType.CHECKBUTTON) {
					// only the first pressed, unselected check button becomes selected
					if (!isChanged && !slot.selected && slot.down) {
						slot.selected = true;
						slot.getColor().set(selectedColor);
						lastSelected = slot;
						isChanged = true;
					} else {
						// Any other pending check button, including one already selected, is
						// cleared; with two pending unselected ones, only the first ends up
						// selected.
						slot.selected = false;
						slot.getColor().set(slot.getData().getColor());
					}
				} else slot.getColor().set(slot.getData().getColor());
				slot.down = false;
			}
		}
		// The new selection is made exclusive: it becomes pressedSlot of each actor whose
		// check-button list holds it, and every other check button of every actor is deselected
		// and recoloured.
		if (lastSelected!=null) {
			for (int i = 0, n = skeletonActors.size; i < n; i++) {
				List<Slot> checkButtons = skeletonActors.get(i).getCheckButtons();
				for (Slot slot:checkButtons) {
					if (lastSelected.equals(slot)) {
						skeletonActors.get(i).pressedSlot = slot;
					} else {
						slot.selected = false;
						slot.getColor().set(slot.getData().getColor());
					}
				}
			}
		}
		pressedSlots.clear();
		return consumed;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if ((pressedSlots != null) && (pressedSlots.size > 0)) {
			for (int i = 0, n = pressedSlots.size; i < n; i++) {
				Slot slot = pressedSlots.get(i);
				if (slot != null) {
					if (slot.getSlotActor() != null) {
						// Dragging off a pending slot clears down, so touchUp will not release it,
						// and dragging back sets it again; colours are left unchanged.
						if (!SkeletonActor.hitTest(slot, slot.getSlotActor().camera, slot.getSlotActor().skeleton, screenX, screenY)) {
							if (slot.down)
								slot.down = false;
						} else {
							if (!slot.down)
								slot.down = true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY) {
		return false;
	}

	@Override
	public boolean scrolled(float amountX, float amountY) {
		return false;
	}
}
