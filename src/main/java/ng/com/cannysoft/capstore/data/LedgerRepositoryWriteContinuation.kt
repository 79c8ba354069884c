package ng.com.cannysoft.capstore.data
