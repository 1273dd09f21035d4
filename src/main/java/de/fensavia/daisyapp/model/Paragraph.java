/*
 * Builds a tree of paragraphs from JSON, with each node holding a name, an asset path, its parent
 * and an optional list of children. When the root is built, it threads every leaf of the tree into
 * one previous/next chain in depth-first order. A fee schedule is stored only on nodes built
 * through the root constructor, and children look it up from their root. A parcel carries only the
 * node's process-wide index, which CREATOR turns back into an instance through DataManager. Notes
 * and favorites are delegated to NoteManager and FavoriteManager, passing this instance.
 */
package de.fensavia.daisyapp.model;

import android.os.Parcel;
import android.os.Parcelable;

import de.fensavia.daisyapp.util.FavoriteManager;
import de.fensavia.daisyapp.util.NoteManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Paragraph implements Parcelable, NoteItem, FavoriteItem {
	private static final String URL_PREFIX = "file:///android_asset/";
	private static final String NAME_KEY = "name";
	private static final String CONTENT_KEY = "content";
	private static final String PATH_KEY = "link";

	private static int UNIQUE_INDEX = 0;

	/**
	 * The field initializer runs before the constructor body builds the children, so numbering is
	 * pre-order: root 1, its first child 2, that child's first child 3, and only then the next
	 * sibling.
	 */
	private final int index = ++UNIQUE_INDEX;
	private final String name;
	private final FeeSchedule feeSchedule;
	private final String path;
	private final Paragraph parent;
	private final List<Paragraph> content;

	/**
	 * Only setSiblings on the root sets these, linking leaf nodes (null content) across the whole
	 * tree; they stay null on nodes that have children.
	 */
	private Paragraph previousParagraph;
	private Paragraph nextParagraph;

	private Paragraph(JSONObject json, FeeSchedule defaultFeeSchedule, Paragraph parent)
			throws JSONException {
		this.name = json.getString(NAME_KEY);
		this.feeSchedule = defaultFeeSchedule;
		this.path = json.optString(PATH_KEY, "");
		this.parent = parent;

		JSONArray contentArray = json.optJSONArray(CONTENT_KEY);
		if (contentArray != null) {
			this.content = new ArrayList<>(contentArray.length());

			for (int i = 0; i < contentArray.length(); ++i) {
				JSONObject child = contentArray.getJSONObject(i);

				// Children go through the public two-argument constructor, so they carry a null
				// fee schedule and resolve it through the root in getFeeSchedule.
				this.content.add(new Paragraph(child, this));
			}
		}
		else {
			this.content = null;
		}

		// Only the root links the chain, once its whole subtree exists; child constructors run
		// while their parent's content list is still being filled.
		if (this.parent == null && this.content != null) {
			setSiblings(this.content, null);
		}
	}

	public Paragraph(JSONObject json, FeeSchedule defaultFeeSchedule) throws JSONException {
		this(json, defaultFeeSchedule, null);
	}

	public Paragraph(JSONObject json, Paragraph parent) throws JSONException {
		this(json, null, parent);
	}

	/**
	 * Descends depth-first, linking each leaf to the last leaf seen so far and returning the
	 * newest last leaf; inner nodes are descended into but never linked. For root content [A(a1,
	 * a2), B] the chain is a1 <-> a2 <-> B, and a node with an empty content array adds nothing.
	 */
	private Paragraph setSiblings(List<Paragraph> siblings, Paragraph lastSibling) {
		for (Paragraph sibling : siblings) {
			if (sibling.content != null) {
				lastSibling = setSiblings(sibling.content, lastSibling);
			}
			else {
				sibling.previousParagraph = lastSibling;

				if (lastSibling != null) {
					lastSibling.nextParagraph = sibling;
				}

				lastSibling = sibling;
			}
		}

		return lastSibling;
	}

	public int getIndex() {
		return this.index;
	}

	public String getName() {
		return this.name;
	}

	public List<Paragraph> getContent() {
		return this.content;
	}

	public String getURL() {
		return URL_PREFIX + this.path;
	}

	public String getPath() {
		return this.path;
	}

	public Paragraph getParent() {
		return this.parent;
	}

	/**
	 * Climbs to the ancestor whose parent is null, which is the root; called on the root itself it
	 * returns null.
	 */
	public Paragraph getOldestParent() {
		if (this.parent != null) {
			return this.parent.parent == null ? this.parent : this.parent.getOldestParent();
		}
		else {
			return null;
		}
	}

	public Paragraph getPreviousParagraph() {
		return this.previousParagraph;
	}

	public Paragraph getNextParagraph() {
		return this.nextParagraph;
	}

	@Override
	public FeeSchedule getFeeSchedule() {
		// A node with its own schedule returns it; any other node asks the root, and on a root
		// whose schedule is null Objects.requireNonNull throws NullPointerException.
		return this.feeSchedule != null ? feeSchedule : Objects.requireNonNull(getOldestParent())
				.getFeeSchedule();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the index goes into the parcel, and createFromParcel passes it to
	 * DataManager.getParagraph, so no tree data travels through the parcel.
	 */
	@Override
	public void writeToParcel(Parcel dst, int flags) {
		dst.writeInt(this.index);
	}

	public static final Parcelable.Creator<Paragraph> CREATOR =
			new Parcelable.Creator<Paragraph>() {
		@Override
		public Paragraph createFromParcel(Parcel src) {
			return DataManager.getParagraph(src.readInt());
		}

		@Override
		public Paragraph[] newArray(int size) {
			return new Paragraph[size];
		}
	};

	public static String getIdentifierPrefix() {
		return "paragraph/";
	}

	@Override
	public String getIdentifier() {
		return getIdentifierPrefix() + getPath();
	}

	@Override
	public void setNote(String text) {
		NoteManager.setNoteText(text, this);
	}

	@Override
	public String getNote() {
		return NoteManager.getNoteTextForEntry(this);
	}

	@Override
	public boolean isFavorite() {
		return FavoriteManager.getFavorites().contains(this);
	}

	@Override
	public void setFavorite(boolean isFavorite) {
		if (isFavorite) {
			FavoriteManager.addEntry(this);
		}
		else {
			FavoriteManager.removeEntry(this);
		}
	}
}
