/*
 * Holds one book row and carries it between screens, for example under the "book" extra that
 * HomeListAdapter puts into its intent; BookNo also names the cover file.
 */
package com.drarorel.android.agencylibrary.home.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 图书。Serializable through ParentBean and Parcelable; the eleven strings travel in declaration order.
 */
public class BooksBean extends ParentBean implements Parcelable {
	/**
	 * BookNo doubles as the identifier returned by getNO and as the cover file name in
	 * BookListAdapter.coverUrl.
	 */
	private String BookNo;
	private String BookTitle;
	private String Creator;
	private String PublishDate;
	private String Publisher;
	private String PublicationPlace;
	private String ISBN;
	private String Price;
	private String PageNo;
	private String Size;
	private String BookCategoryCode;

	public BooksBean() {
		super();
	}

	public String getBookNo() {
		return BookNo;
	}

	public void setBookNo(String bookNo) {
		BookNo = bookNo;
	}

	public String getBookTitle() {
		return BookTitle;
	}

	public void setBookTitle(String bookTitle) {
		BookTitle = bookTitle;
	}

	public String getCreator() {
		return Creator;
	}

	public void setCreator(String creator) {
		Creator = creator;
	}

	public String getPublishDate() {
		return PublishDate;
	}

	public void setPublishDate(String publishDate) {
		PublishDate = publishDate;
	}

	public String getPublisher() {
		return Publisher;
	}

	public void setPublisher(String publisher) {
		Publisher = publisher;
	}

	public String getPublicationPlace() {
		return PublicationPlace;
	}

	public void setPublicationPlace(String publicationPlace) {
		PublicationPlace = publicationPlace;
	}

	public String getISBN() {
		return ISBN;
	}

	public void setISBN(String iSBN) {
		ISBN = iSBN;
	}

	public String getPrice() {
		return Price;
	}

	public void setPrice(String price) {
		Price = price;
	}

	public String getPageNo() {
		return PageNo;
	}

	public void setPageNo(String pageNo) {
		PageNo = pageNo;
	}

	public String getSize() {
		return Size;
	}

	public void setSize(String size) {
		Size = size;
	}

	public String getBookCategoryCode() {
		return BookCategoryCode;
	}

	public void setBookCategoryCode(String bookCategoryCode) {
		BookCategoryCode = bookCategoryCode;
	}

	@Override
	public int describeContents() {
		// Zero because the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Values are written without names, so this order must match the reads in CREATOR exactly;
		// adding a field means adding it at the same position in both, or every later field shifts
		// by one.
		dest.writeString(this.BookNo);
		dest.writeString(this.BookTitle);
		dest.writeString(this.Creator);
		dest.writeString(this.PublishDate);
		dest.writeString(this.Publisher);
		dest.writeString(this.PublicationPlace);
		dest.writeString(this.ISBN);
		dest.writeString(this.Price);
		dest.writeString(this.PageNo);
		dest.writeString(this.Size);
		dest.writeString(this.BookCategoryCode);
	}

	public static final Parcelable.Creator<BooksBean> CREATOR = new Parcelable.Creator<BooksBean>() {
		@Override
		public BooksBean createFromParcel(Parcel source) {
			// Fields are assigned directly on a fresh bean in the write order; reading them in any
			// other order would put, say, the title into BookNo.
			BooksBean mBook = new BooksBean();
			mBook.BookNo = source.readString();
			mBook.BookTitle = source.readString();
			mBook.Creator = source.readString();
			mBook.PublishDate = source.readString();
			mBook.Publisher = source.readString();
			mBook.PublicationPlace = source.readString();
			mBook.ISBN = source.readString();
			mBook.Price = source.readString();
			mBook.PageNo = source.readString();
			mBook.Size = source.readString();
			mBook.BookCategoryCode = source.readString();
			return mBook;
		}

		@Override
		public BooksBean[] newArray(int size) {
			return new BooksBean[size];
		}
	};

	/**
	 * The identifier is BookNo.
	 */
	@Override
	public String getNO() {
		return BookNo;
	}
}
